/*
 * Profile record whose licenses key maps to a License block holding a polaris string.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// Profile record
public class Profile
{
    public class License
    {
        @SerializedName("polaris")
        public String polaris = "";
    }


    /// CONSTRUCTOR
    Profile()
    {
        // Gson calls this no-argument constructor, so license is non-null even when the JSON lacks
        // licenses.
        this.license = new License();
    }


    /// DATA RECORDS
    @SerializedName("licenses")
    public License license;


    /// FUNCTIONS
    public License getLicenses()
    {
        return this.license;
    }
}
