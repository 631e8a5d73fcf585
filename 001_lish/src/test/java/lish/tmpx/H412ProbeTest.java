package lish.tmpx;

import lish.JsonSession;
import lish.LisheaneTestSupport;

import org.junit.jupiter.api.Test;

public class H412ProbeTest {
	@Test
	public void probe() {
		System.setProperty("MjDevMode", "true");
		LisheaneTestSupport.start();
		JsonSession s = new JsonSession().login("Dev", "1234");
		s.click("ABC-Analyse Verkauf");
		System.out.println("OUT1 " + s.component("Von"));
		s.set("Von", "01.01.2025");
		System.out.println("OUT2 " + s.output);
		s.set("Von", "2025-01-01");
		System.out.println("OUT3 " + s.output);
	}
}
