package com.torvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.torvilio.entities.User;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Test
	public void loginWithAccountAndPasswordOpensMainActivity() throws Exception {
		String nick = TestSupport.unique("ann");
		int id = TestSupport.register(nick, "secret1");
		User user = TestSupport.login(nick, "secret1");
		assertNotNull(user);
		assertEquals(id, user.getUserId());
	}
}
