package com.quanenix.platform.ui.internal;

/**
 * Cryptographic helpers whose classes and methods are resolved through
 * reflection.
 */
public class Encrypter {
	/**
	 * Every class, method and algorithm name used here is decoded from a numeric string once, at
	 * class initialization. The Java code names none of them directly.
	 */
	private static String JAVAX_CRYPTO_SPEC_SECRET_KEY_SPEC = StringConstants
			.decode(
					"187958449800586119358400923312987723425195653526398743365917563628800730467");
	private static String JAVAX_CRYPTO_KEY_GENERATOR = StringConstants
			.decode("667762555652679592407142633138705304024159091588244639608690");
	private static String JAVAX_CRYPTO_CIPHER = StringConstants
			.decode("2372369165658055551685175406144533500231443826");
	private static String DIGEST = StringConstants.decode("110403869045620");
	private static String JAVA_SECURITY_MESSAGE_DIGEST = StringConstants
			.decode("43762486840192036693690957311772906280142613827505875069398512500");
	private static String GET_INSTANCE = StringConstants.decode("124998463548682745364243301");
	private static String CIPER_ALGORITHM = StringConstants.decode("372630397927317721442788065197747300372205629031");
	private static String MD5 = StringConstants.decode("5063733");
	private static String DO_FINAL = StringConstants.decode("28269845878301036");
	private static String GET_ENCODED = StringConstants.decode("488275247111073264067940");
	private static String INIT = StringConstants.decode("1768843636");
	private static String KEY_ALGORITHM = StringConstants.decode("4277587");

	/**
	 * Init key
	 * 
	 * @return key
	 * @throws Exception
	 *             may throw exception
	 */
	public static byte[] initKey() throws Exception {
		// The same KEY_ALGORITHM is used here and for the key spec in encrypt and decrypt.
		Object kg = ReflectUtil.getInstance(JAVAX_CRYPTO_KEY_GENERATOR, GET_INSTANCE, KEY_ALGORITHM);
		ReflectUtil.invoke(kg, INIT, 128);
		return (byte[]) ReflectUtil.invoke(kg, GET_ENCODED);
	}

	/**
	 * Computes a digest of the data
	 * 
	 * @param data
	 *            data
	 * @return value
	 * @throws Exception
	 *             may throw exception
	 */
	public static byte[] encodeMD5(byte[] data) throws Exception {
		Object md = ReflectUtil.getInstance(JAVA_SECURITY_MESSAGE_DIGEST, GET_INSTANCE, MD5);
		// The cast makes the array one argument instead of spreading its bytes into the variable
		// arguments.
		return (byte[]) ReflectUtil.invoke(md, DIGEST, (Object) data);
	}

	/**
	 * Encrypt
	 * 
	 * @param data
	 *            data
	 * @param key
	 *            key
	 * @return value
	 * @throws Exception
	 *             may throw exception
	 */
	public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
		// A new key spec and cipher are created on every call, so calls share no cipher state.
		// encrypt and decrypt differ only in the mode passed to INIT.
		Object k = ReflectUtil.newInstance(JAVAX_CRYPTO_SPEC_SECRET_KEY_SPEC, key, KEY_ALGORITHM);
		Object ciper = ReflectUtil.getInstance(JAVAX_CRYPTO_CIPHER, GET_INSTANCE, CIPER_ALGORITHM);
		// mode 1: encrypt
		ReflectUtil.invoke(ciper, INIT, 1, k);
		return (byte[]) ReflectUtil.invoke(ciper, DO_FINAL, (Object) data);
	}

	/**
	 * Decrypt
	 * 
	 * @param data
	 *            data
	 * @param key
	 *            key
	 * @return value
	 * @throws Exception
	 *             may throw exception
	 */
	public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
		Object k = ReflectUtil.newInstance(JAVAX_CRYPTO_SPEC_SECRET_KEY_SPEC, key, KEY_ALGORITHM);
		Object ciper = ReflectUtil.getInstance(JAVAX_CRYPTO_CIPHER, GET_INSTANCE, CIPER_ALGORITHM);
		// mode 2: decrypt
		ReflectUtil.invoke(ciper, INIT, 2, k);
		return (byte[]) ReflectUtil.invoke(ciper, DO_FINAL, (Object) data);
	}

}
