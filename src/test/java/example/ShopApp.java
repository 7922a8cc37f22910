package example;

/** The application the start tests run under the agent: it works for the given seconds. */
public class ShopApp {
	public static void main(String[] args) throws Exception {
		long end = System.currentTimeMillis() + Long.parseLong(args[0]) * 1000;
		Checkout checkout = new Checkout();
		while (System.currentTimeMillis() < end) {
			checkout.validate();
			Thread.sleep(200);
		}
		System.out.println("app done");
	}
}
