/*
 * Holds a name, month and week counters, and an untyped list. Gson fills the list with plain maps,
 * lists, strings, numbers or booleans, whatever JSON value sits under "list".
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class R2BoxContentMap {

	@SerializedName("list")
	public Object list;

	@SerializedName("month")
	public int month = 0;

	@SerializedName("week")
	public int week = 0;

	@SerializedName("name")
	public String name = "";

	public R2BoxContentMap(String name){

	}
}
