package app.data;

/**
 * The user's profile as the server keeps it. Field names are the json keys.
 */
public class ProfileData {
    // The photo, base64 encoded, and its mime type
    public String  photo            = "";
    public String  photoType        = "";

    // Milliseconds since the epoch of the last save on the server
    public String  lastUpdate       = "";

    public String  name             = "";
    public String  address1         = "";
    public String  address2         = "";
    public String  city             = "";
    public String  state            = "";
    public String  postalCode       = "";
    public String  homePhone        = "";
    public String  mobilePhone      = "";
    public String  hair             = "";
    public String  eye              = "";
    public String  height           = "";
    public String  weight           = "";
    public String  allergies        = "";
    public String  medications      = "";
    public String  medicalInfo      = "";
    public String  emergencyContact = "";

    // The emergency contact's phone
    public String  auto             = "";
    public String  gender           = "";
    public String  bloodType        = "";

    // Milliseconds since the epoch
    public String  dateOfBirth      = "";
    public boolean organDonor;
}
