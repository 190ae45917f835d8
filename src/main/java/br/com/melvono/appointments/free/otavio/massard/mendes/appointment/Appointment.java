/*
 * Maps one row of the Appointments table through ORMLite annotations and derives scheduling and
 * display facts from it. Date and time are kept as separate text fields, and appointmentCalendar
 * turns them into a Calendar that isOld and isConfirmable both build on. The status checks are
 * chained: isConfirmable calls isOld, and isOld calls isDone, which compares the stored status
 * with integers read from the app resources. contactPhoto reads the device contacts provider
 * through the application singleton and falls back to a bundled drawable.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.appointment;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.settings.AppSettings;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * The table name and the column names below are the same strings that AppointmentDao passes to its
 * query builders, so renaming a column here means changing those queries as well.
 */
@DatabaseTable (tableName = "Appointments")
public class Appointment {

    // The database fills this in on insert, so objects built with the id-less constructor carry
    // null here until they are created through the DAO.
    @DatabaseField (columnName = "_id", generatedId = true)
    private Long id;

    // Holds a device contact id as decimal text. An empty string means no linked contact, and both
    // contactPhoto and the search provider check for that before parsing the value as a long.
    @DatabaseField (columnName = "ContactID", canBeNull = true)
    private String contactID;

    @DatabaseField (columnName = "ContactName", canBeNull = false)
    private String contactName;

    @DatabaseField (columnName = "PhoneNumber", canBeNull = false)
    private String phoneNumber;

    @DatabaseField (columnName = "TwitterScreenName", canBeNull = false)
    private String twitterScreenName;

    // The month is stored one-based, because appointmentCalendar subtracts one from it. The month,
    // day, year, hour and minute fields all go through Integer.parseInt, so each must hold a plain
    // integer string.
    @DatabaseField (columnName = "Month", canBeNull = false)
    private String month;

    @DatabaseField (columnName = "Day", canBeNull = false)
    private String day;

    @DatabaseField (columnName = "Year", canBeNull = false)
    private String year;

    @DatabaseField (columnName = "Hour", canBeNull = false)
    private String hour;

    @DatabaseField (columnName = "Minute", canBeNull = false)
    private String minute;

    // Place and type are the only nullable text columns, so a row can be saved without them. Every
    // other text column must be non-null.
    @DatabaseField (columnName = "Place", canBeNull = true)
    private String place;

    @DatabaseField (columnName = "Type", canBeNull = true)
    private String type;

    // The value is compared with the appointment_status_* integers from the resources, not with
    // constants in code.
    @DatabaseField (columnName = "Status", canBeNull = false)
    private int status;

    //default constructor needed by ORMLite
    public Appointment() {
    }

    // Used when the row's id is already known.
    public Appointment(Long id, String contactID, String contactName, String phoneNumber, String twitterScreenName, String month,
                       String day, String year, String hour, String minute, String place, String type, int status) {
        this.id = id;
        this.contactID = contactID;
        this.contactName = contactName;
        this.phoneNumber = phoneNumber;
        this.twitterScreenName = twitterScreenName;
        this.month = month;
        this.day = day;
        this.year = year;
        this.hour = hour;
        this.minute = minute;
        this.place = place;
        this.type = type;
        this.status = status;
    }

    // Leaves id null, so the database assigns one when the object is first created through the
    // DAO.
    public Appointment(String contactID, String contactName, String phoneNumber, String twitterScreenName, String month,
                       String day, String year, String hour, String minute, String place, String type, int status) {
        this.contactID = contactID;
        this.contactName = contactName;
        this.phoneNumber = phoneNumber;
        this.twitterScreenName = twitterScreenName;
        this.month = month;
        this.day = day;
        this.year = year;
        this.hour = hour;
        this.minute = minute;
        this.place = place;
        this.type = type;
        this.status = status;
    }

    /**
     * Converts the time and date of the appointment object to a Calendar
     * object and return it.
     *
     * @return The Calendar object representing the time and date of the
     * current appointment object.
     */
    public Calendar appointmentCalendar() {
        // Starts from the current instant, so any field not set below keeps today's value. Seconds
        // and milliseconds are then both forced to 59, which places the result near the end of the
        // stored minute and affects how it compares against 'now' in isOld.
        Calendar appCalendar = Calendar.getInstance();
        appCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
        // Calendar months are zero-based, so a stored month of "1" becomes 0 here.
        appCalendar.set(Calendar.MONTH, Integer.parseInt(month) - 1);
        appCalendar.set(Calendar.YEAR, Integer.parseInt(year));
        appCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
        appCalendar.set(Calendar.MINUTE, Integer.parseInt(minute));
        appCalendar.set(Calendar.SECOND, 59);
        appCalendar.set(Calendar.MILLISECOND, 59);
        return appCalendar;
    }

    // Returns the linked contact's photo as a square of 96 dp per side. It returns the bundled
    // no-photo image when the contact id is empty or the contacts provider has no photo stream for
    // that contact.
    public Bitmap contactPhoto() {
        Bitmap contactPhoto = null;

        // An empty id skips the contacts lookup, but parsing still happens for any other text, so
        // the id must be numeric when it is not empty.
        if (!contactID.equals("")) {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.
                            Contacts.CONTENT_URI,
                    Long.parseLong(contactID));

            // This returns null when the contact has no photo, which leaves contactPhoto null and
            // selects the fallback image below.
            InputStream contactStream = ContactsContract.Contacts.openContactPhotoInputStream(
                    APPointmentsApp.getInstance().getContentResolver(),
                    contactUri);

            if (contactStream != null) {
                contactPhoto = BitmapFactory.decodeStream(contactStream);
                try {
                    // A failure to close is ignored, because the bitmap has already been decoded
                    // by this point.
                    contactStream.close();
                } catch (IOException e) {
                }
                // Converts 96 dp to pixels for the current screen density. The photo is rescaled
                // only when either side differs from that size, and a non-square photo is
                // stretched into a square.
                int width = (int) APPointmentsApp.getInstance().dpToPixels(96.0F);
                int height = width;
                if (contactPhoto.getWidth() != width ||
                        contactPhoto.getHeight() != height) {
                    contactPhoto = Bitmap.createScaledBitmap(contactPhoto, width, height, true);
                }
            }
        }

        if (contactPhoto == null) {
            contactPhoto = BitmapFactory.decodeResource(APPointmentsApp.getInstance().getResources(),
                    R.drawable.image_no_photo);
        }

        return contactPhoto;
    }

    public String getContactID() {
        return contactID;
    }

    public String getContactName() {
        return contactName;
    }

    public String getDay() {
        return day;
    }

    public String getHour() {
        return hour;
    }

    public Long getId() {
        return id;
    }

    public String getMinute() {
        return minute;
    }

    public String getMonth() {
        return month;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPlace() {
        return place;
    }

    public int getStatus() {
        return status;
    }

    public String getTwitterScreenName() {
        return twitterScreenName;
    }

    public String getType() {
        return type;
    }

    public String getYear() {
        return year;
    }

    /**
     * Returns a boolean telling if the current appointment can be confirmed
     * or not.
     *
     * @return Boolean that represents if the current appointment is confir-
     * mable.
     */
    public boolean isConfirmable() {
        // The confirmation window ends at 23:59 of the day that lies getNumberOfDays() days ahead
        // of now. For example, with 2 days, an appointment at any time up to that evening two days
        // from now qualifies, as long as it is not old.
        int daysToConfirmation = AppSettings.getInstance().getNumberOfDays();
        Calendar confCalendar = Calendar.getInstance();
        confCalendar.setTimeInMillis(System.currentTimeMillis());
        confCalendar.add(Calendar.DAY_OF_MONTH, daysToConfirmation);
        confCalendar.set(Calendar.HOUR_OF_DAY, 23);
        confCalendar.set(Calendar.MINUTE, 59);

        Calendar calToConfirm = this.appointmentCalendar();

        // The cutoff keeps the current seconds and milliseconds, while the appointment's are both
        // 59. So an appointment on the window's last day at 23:59 can still fall after the cutoff,
        // and these flags accept it when day, month and year match and the hour and minute are
        // each no later than the cutoff's.
        boolean calTodayDayOfMonth = calToConfirm.get(Calendar.DAY_OF_MONTH) ==
                confCalendar.get(Calendar.DAY_OF_MONTH);
        boolean calTodayMonth = calToConfirm.get(Calendar.MONTH) ==
                confCalendar.get(Calendar.MONTH);
        boolean calTodayYear = calToConfirm.get(Calendar.YEAR) ==
                confCalendar.get(Calendar.YEAR);

        boolean calTodayHour = calToConfirm.get(Calendar.HOUR_OF_DAY) <=
                confCalendar.get(Calendar.HOUR_OF_DAY);
        boolean calTodayMinute = calToConfirm.get(Calendar.MINUTE) <=
                confCalendar.get(Calendar.MINUTE);

        // Old appointments are excluded first, whatever the window allows.
        return (!this.isOld() &&
                (calToConfirm.before(confCalendar) ||
                        (calTodayDayOfMonth && calTodayMonth && calTodayYear &&
                                calTodayHour && calTodayMinute)));
    }

    /**
     * Returns a boolean telling if the current appointment is done or not.
     *
     * @return Boolean that represents if the current appointment is done.
     */
    public boolean isDone() {
        // Any stored status other than the unconfirmed resource value counts as done.
        int statusUnconfirmed = APPointmentsApp.getInstance().getResources().
                getInteger(R.integer.appointment_status_unconfirmed);

        return (this.status != statusUnconfirmed);
    }

    /**
     * Returns a boolean telling if the current appointment is old or not.
     *
     * @return Boolean that represents if the current appointment is old or not.
     */
    public boolean isOld() {
        // Now is truncated to the whole minute. Because appointmentCalendar sets the seconds to
        // 59, an appointment in the current minute is not yet before now and so is not old. Done
        // appointments are never old, whatever their time.
        Calendar calToday = Calendar.getInstance();
        calToday.set(Calendar.SECOND, 0);
        calToday.set(Calendar.MILLISECOND, 0);
        Calendar calAppointment = appointmentCalendar();
        return calAppointment.before(calToday) && !this.isDone();
    }

    public void setContactID(String contactID) {
        this.contactID = contactID;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMinute(String minute) {
        this.minute = minute;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTwitterScreenName(String twitterScreenName) {
        this.twitterScreenName = twitterScreenName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setYear(String year) {
        this.year = year;
    }

}
