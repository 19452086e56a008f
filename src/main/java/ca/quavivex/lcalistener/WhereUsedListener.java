package ca.quavivex.lcalistener;

/**
 * Starts the where-used listener: reads the input queue every few seconds until stopped.
 */
public class WhereUsedListener {

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.out.println("Usage: WhereUsedListener inputQueue outputQueue errorQueue queueManager");
			return;
		}
		GalQueueWorker worker = new GalQueueWorker(args[0], args[1], args[2], args[3]);
		System.out.println("Listening on " + args[0] + " of " + args[3]);
		while (true) {
			worker.run();
			Thread.sleep(5000);
		}
	}
}
