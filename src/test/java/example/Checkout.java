package example;

/** An application class for the POJO and custom pointcut tests. */
public class Checkout {
	public int total(int items) {
		return items * 3;
	}

	public String describe(String item) {
		return item + " x" + total(1);
	}

	public String ship(long order, String address) {
		return order + " to " + address;
	}

	public boolean validate() {
		return total(2) == 6;
	}
}
