package ch.qos.logback.core.testUtil;

import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class MockInitialContext extends InitialContext {

	/**
	 * Tests fill this map directly; lookup reads only from it.
	 */
	public Map<String, Object> map = new HashMap<>();

	public MockInitialContext() throws NamingException {
	}

	@Override
	public Object lookup(String name) {
		// A null or unmapped name yields null rather than a NamingException.
		if (name == null)
			return null;

		Object o = map.get(name);
		return o;
	}
}
