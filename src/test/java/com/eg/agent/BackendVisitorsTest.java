package com.eg.agent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import java.util.Set;

/**
 * The other backends through the agent's transformer and the shipped conf/: the JDK's LDAP and RMI
 * classes, JavaMail's SMTP transport, which lies under the excluded com/sun/, and plain threads.
 */
class BackendVisitorsTest {

	private static final ClassLoader LOADER = BackendVisitorsTest.class.getClassLoader();

	@Test
	void backendCallsAreTraced() throws Exception {
		Set<String> ldap = TransformSupport.verifiedCalls("com/sun/jndi/ldap/AbstractLdapNamingEnumeration", null);
		assertTrue(ldap.contains("next#ldapPointCutType3MethodBegin"), ldap.toString());
		assertTrue(ldap.contains("hasMore#ldapPointCutType3MethodBegin"), ldap.toString());
		Set<String> rmi = TransformSupport.verifiedCalls("sun/rmi/transport/StreamRemoteCall", null);
		assertTrue(rmi.contains("executeCall#rmiPointCutMethodBegin"), rmi.toString());
		Set<String> mail = TransformSupport.verifiedCalls("com/sun/mail/smtp/SMTPTransport", LOADER);
		assertTrue(mail.contains("sendMessage#mailMethodBegin"), mail.toString());
	}

	@Test
	void plainThreadsPassTheExclusionsTheJdksOwnDoNot() {
		TransformSupport.newTransformer(TransformSupport.copyConf()); // reads conf/exclude.props
		assertFalse(Utilities.isThreadClassExcluded("java.lang.Thread"));
		assertTrue(Utilities.isThreadClassExcluded("java.util.concurrent.ForkJoinWorkerThread"));
		assertFalse(Utilities.isEligible("com/sun/proxy/$Proxy12"));
	}
}
