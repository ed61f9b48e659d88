/*
 * Options flag with a package-private constructor, so only code in this package can create it.
 */
package bramevio.trueme.cloud.ruby.model;

public class RegistrationOptions {

	public boolean loadExpiryFromDB;
	
	RegistrationOptions(boolean ldfdb) {
		loadExpiryFromDB = ldfdb;
	}
	
}
