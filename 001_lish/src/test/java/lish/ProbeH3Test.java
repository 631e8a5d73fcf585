package lish;

import org.junit.jupiter.api.Test;

public class ProbeH3Test {
	@Test
	public void probe() {
		JsonSession s = new JsonSession();
		System.out.println(s.output);
		s.login("Admin", "123456");
		System.out.println(s.output);
	}
}
