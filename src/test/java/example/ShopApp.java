package example;

/**
 * The application the start tests run under the agent: it works for the given seconds. The classes
 * named after the seconds are loaded first (a container's, for the attach test).
 */
public class ShopApp {
	public static void main(String[] args) throws Exception {
		for (int i = 1; i < args.length; i++) {
			Class.forName(args[i], false, ShopApp.class.getClassLoader());
		}
		long end = System.currentTimeMillis() + Long.parseLong(args[0]) * 1000;
		Checkout checkout = new Checkout();
		while (System.currentTimeMillis() < end) {
			checkout.validate();
			Thread.sleep(200);
		}
		System.out.println("app done");
	}
}
