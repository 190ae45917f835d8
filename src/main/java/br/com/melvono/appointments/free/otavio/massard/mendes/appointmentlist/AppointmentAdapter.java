/*
 * Turns a date-ordered list of appointments into list rows grouped by day, for a list view driven
 * by BaseAdapter. The constructor stores the list and precomputes sectionStarts, the positions
 * where the formatted date changes. getView checks each position against those starts to show
 * either a day header or a divider, binds the contact photo and text fields, and styles the row by
 * appointment status. Row views are recycled, so every bind step sets both the shown and the
 * hidden state. Callers that change the list must call notifyDataSetChanged so the section
 * positions are recomputed before rows are redrawn.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.appointmentlist;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.Appointment;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;

import com.android.batataframework.cache.ImageCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The adapter that provides the appointments shown in the list.
 * 
 */
public class AppointmentAdapter extends BaseAdapter {

    /**
     * Every lookup reads this list by position, and it is held by reference rather than copied
     * here, so changes made by its owner show up on the next bind.
     */
    private LinkedList appointments;

    private Resources resources;

    private LayoutInflater inflater;

    private Typeface lightTypeface;

    private Typeface regularTypeface;

    /**
     * Appended after the formatted date in section headers, adding the weekday name in
     * parentheses.
     */
    private SimpleDateFormat dayNameFormat;

    /**
     * Positions whose appointment has a different formatted date than the one before it. These go
     * stale if the list changes without a call to notifyDataSetChanged.
     */
    private List sectionStarts;

    /**
     * Creates a new adapter for the appointment list fragment.
     * 
     * @param appointments
     *            The appointments to be shown.
     */
    public AppointmentAdapter(LinkedList appointments) {
	APPointmentsApp app = APPointmentsApp.getInstance();
	Context context = app.getApplicationContext();
	AssetManager assets = context.getAssets();
	this.appointments = appointments;
	// Must come after the assignment above, because computeSectionStarts iterates the appointments
	// field.
	sectionStarts = computeSectionStarts();
	resources = context.getResources();
	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	lightTypeface = Typeface.createFromAsset(assets, "ClearfaceGothicLTStd-Light.otf");
	regularTypeface = Typeface.createFromAsset(assets, "verdana.ttf");
	dayNameFormat = new SimpleDateFormat(" (EEEE)");
    }

    /**
     * Finds every child view once per inflated row, so later binds of a recycled row skip repeated
     * findViewById calls.
     */
    private ViewHolder createViewHolder(View view) {
	ViewHolder viewHolder = new ViewHolder(this);
	viewHolder.layout = (LinearLayout) view.findViewById(R.section.layout);
	viewHolder.sectionText = (TextView) view.findViewById(R.section.text);
	viewHolder.divider = view.findViewById(R.appointment.divider);
	viewHolder.contactPhoto = (ImageView) view.findViewById(R.appointment.contactPhoto);
	viewHolder.contactName = (TextView) view.findViewById(R.appointment.contactName);
	viewHolder.date = (TextView) view.findViewById(R.appointment.date);
	viewHolder.time = (TextView) view.findViewById(R.appointment.time);
	viewHolder.place = (TextView) view.findViewById(R.appointment.place);
	viewHolder.type = (TextView) view.findViewById(R.appointment.type);
	viewHolder.imageEdit = (ImageView) view.findViewById(R.appointment.imageEdit);
	viewHolder.lastDivider = view.findViewById(R.appointment.lastDivider);
	return viewHolder;
    }

    /**
     * This method computes the indices into the list where the sections start. A section is defined as one day of appointments.
     * 
     * @return A list with the indices into the list that display items for one day.
     */
    private List computeSectionStarts() {
	// Compares each appointment's formatted date only with the previous one, so each day forms one
	// section only when the list is sorted by date. For days A, A, B the starts are 0 and 2; an
	// empty list gives no starts.
	String prevDate = "";
	List starts = new ArrayList();
	APPointmentsApp app = APPointmentsApp.getInstance();
	for (Iterator it = appointments.iterator(); it.hasNext();) {
	    Appointment appointment = (Appointment) it.next();
	    String dateStr = app.formatDate(appointment.appointmentCalendar().getTime());
	    if (!dateStr.equals(prevDate)) {
		// This starts a new section
		starts.add(appointments.indexOf(appointment));
		prevDate = dateStr;
	    }
	}
	return starts;
    }

    public Appointment getAppointment(int position) {
	return (Appointment) appointments.get(position);
    }

    @Override
    public int getCount() {
	return appointments.size();
    }

    @Override
    public Object getItem(int position) {
	return getAppointment(position);
    }

    @Override
    public long getItemId(int position) {
	// The position doubles as the id, so an id does not identify the same appointment across
	// reloads.
	return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
	ViewHolder viewHolder = null;
	// A null view means there is no row to recycle; otherwise the holder was stored in the tag
	// when that row was first inflated.
	if (view == null) {
	    view = inflater.inflate(R.layout.appointment, null, false);
	    viewHolder = createViewHolder(view);
	    // Store it for later
	    view.setTag(viewHolder);
	} else {
	    viewHolder = (ViewHolder) view.getTag();
	}
	Appointment appointment = getAppointment(position);
	Date date = appointment.appointmentCalendar().getTime();
	// Boxes the position and scans the start list on every bind.
	boolean isSectionStart = sectionStarts.contains(position);
	bindSectionHeader(viewHolder, isSectionStart, date);
	setDividerVisibility(viewHolder.divider, isSectionStart);
	loadContactPhoto(appointment, viewHolder.contactPhoto);
	setContactNameText(viewHolder.contactName, appointment.getContactName());
	setDateText(viewHolder.date, date);
	setTimeText(viewHolder.time, date);
	setPlaceText(viewHolder.place, appointment.getPlace());
	setTypeText(viewHolder.type, appointment.getType());
	setLastDividerVisibility(viewHolder.lastDivider, position);
	// Runs last and sets the background, the edit icon and the date and time colors on every bind,
	// overwriting whatever styling a recycled row carried.
	applyStatusStyle(view, viewHolder, appointment);
	return view;
    }

    private void applyStatusStyle(View view, ViewHolder viewHolder, Appointment appointment) {
	Drawable background = resources.getDrawable(R.drawable.list_item_background);
	// Defaults are reset on each call because a recycled row may still hold another status's
	// styling. Unconfirmed rows show the edit icon and color their date and time with color_E37474
	// when old, color_95CB9A when confirmable, and black otherwise. Confirmed and cancelled rows
	// keep black text and get a colored background instead; any other status keeps
	// list_item_background.
	int editImageVisibility = View.INVISIBLE;
	int textColor = Color.BLACK;
	int status = appointment.getStatus();
	if (status == resources.getInteger(R.integer.appointment_status_unconfirmed)) {
	    editImageVisibility = View.VISIBLE;
	    if (appointment.isOld()) {
		textColor = APPointmentsApp.getInstance().getResources().getColor(R.color.color_E37474);
	    } else if (appointment.isConfirmable()) {
		textColor = APPointmentsApp.getInstance().getResources().getColor(R.color.color_95CB9A);
	    }
	} else if (status == resources.getInteger(R.integer.appointment_status_confirmed)) {
	    background = resources.getDrawable(R.color.color_95CB9A);
	} else if (status == resources.getInteger(R.integer.appointment_status_cancelled)) {
	    background = resources.getDrawable(R.color.color_E37474);
	}
	view.setBackgroundDrawable(background);
	viewHolder.imageEdit.setVisibility(editImageVisibility);
	viewHolder.date.setTextColor(textColor);
	viewHolder.time.setTextColor(textColor);
    }

    private void setDividerVisibility(View divider, boolean isSectionStart) {
	// At a section start the header sits above the item, so the divider is hidden there.
	if (isSectionStart) {
	    divider.setVisibility(View.GONE);
	} else {
	    divider.setVisibility(View.VISIBLE);
	}
    }

    private void setLastDividerVisibility(View view, int position) {
	// Only the final row shows the bottom divider; with 5 appointments, that is position 4.
	if (position == getCount() - 1) {
	    view.setVisibility(View.VISIBLE);
	} else {
	    view.setVisibility(View.GONE);
	}
    }

    /**
     * Overrides the {@link BaseAdapter#notifyDataSetChanged()} method to update the {@link #sectionStarts} field whenever
     * something is changed.
     */
    @Override
    public void notifyDataSetChanged() {
	// Recomputed before the call to super, so redraws triggered by the notification see positions
	// that match the current list.
	sectionStarts = computeSectionStarts();
	super.notifyDataSetChanged();
    }

    private void bindSectionHeader(ViewHolder viewHolder, boolean isSectionStart, Date date) {
	if (isSectionStart) {
	    viewHolder.layout.setVisibility(View.VISIBLE);
	    TextView sectionText = viewHolder.sectionText;
	    // The header reads as the app-formatted date followed by the weekday, for example the date
	    // then " (Monday)".
	    sectionText.setText(APPointmentsApp.getInstance().formatDate(date) + dayNameFormat.format(date));
	    sectionText.setTypeface(lightTypeface);
	} else {
	    viewHolder.layout.setVisibility(View.GONE);
	}
    }

    private void loadContactPhoto(Appointment appointment, ImageView imageView) {
	Bitmap photo = null;
	ImageCache bitmapCache = ImageCache.getInstance(8);
	Long id = appointment.getId();
	// Photos are cached by appointment id, so a row bound again reuses the bitmap instead of
	// calling contactPhoto.
	if (bitmapCache.contains(id)) {
	    photo = bitmapCache.get(id);
	} else {
	    photo = appointment.contactPhoto();
	    bitmapCache.put(id, photo);
	}
	imageView.setImageBitmap(photo);
    }

    private void setContactNameText(TextView textView, String contactName) {
	textView.setText(contactName);
	textView.setTypeface(lightTypeface);
    }

    private void setDateText(TextView textView, Date date) {
	// Date, time, place and type use the regular typeface, while the contact name and section
	// header use the light one.
	textView.setText(APPointmentsApp.getInstance().formatDate(date));
	textView.setTypeface(regularTypeface);
    }

    private void setTimeText(TextView textView, Date date) {
	textView.setText(APPointmentsApp.getInstance().formatTime(date));
	textView.setTypeface(regularTypeface);
    }

    private void setPlaceText(TextView textView, String place) {
	textView.setText(place);
	textView.setTypeface(regularTypeface);
    }

    private void setTypeText(TextView textView, String type) {
	textView.setText(type);
	textView.setTypeface(regularTypeface);
    }
}
