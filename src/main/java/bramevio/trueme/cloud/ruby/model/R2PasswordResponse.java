/*
 * Response type with no fields, so deserializing it fills nothing.
 */
package bramevio.trueme.cloud.ruby.model;

public class R2PasswordResponse {

}
