/*
 * Lazily built singleton ORMLite DAO for Appointment rows, bound to the shared DatabaseHelper
 * connection source. The query methods fetch rows by date parts, status, id or a text fragment.
 * All of them except queryById then pass their results through sortedByDateAndName, which runs a
 * randomized quicksort on calendar time and then reorders entries with identical date-time text by
 * contact name. Each deletion path removes the affected ids from the image cache obtained with
 * getInstance(8) before the rows go; that includes the overridden delete and deleteById, clearAll
 * and the status-based deletes.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.appointment;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.DatabaseHelper;

import com.android.batataframework.cache.ImageCache;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class AppointmentDao extends BaseDaoImpl {

    /**
     * Created on the first getInstance call. The synchronized accessor keeps two threads that call
     * it at the same time from each building one.
     */
    private static AppointmentDao instance;
	
	private AppointmentDao() throws SQLException {
		super(DatabaseHelper.getInstance().getConnectionSource(), Appointment.class);
	}
	
	public static synchronized AppointmentDao getInstance() throws SQLException {
		if (instance == null) {
			instance = new AppointmentDao();
		}
		
		return instance;
	}

    /**
     * Sorts the List parameter by appointment date and by contact name
     *
     * @param unsortedList The unsorted List to sort.
     */
    private void sortByDateAndName(List unsortedList) {
        // The tie key is the unpadded day/month/year hour:minute text, so only exact textual
        // matches count as ties. When a later entry with an equal key has a smaller name, the two
        // swap, and the i-- together with the loop's i++ rescans position i until it holds the
        // smallest name among its equal-key entries.
        for (int i = 0; i < unsortedList.size() - 1; i++) {
            Appointment appointment1 = (Appointment) unsortedList.get(i);
            String str1 = appointment1.getDay() +
                    "/" + appointment1.getMonth() + "/" + appointment1.getYear() +
                    " " + appointment1.getHour() + ":" + appointment1.getMinute();
            for (int j = i + 1; j < unsortedList.size(); j++) {
                Appointment appointment2 = (Appointment) unsortedList.get(j);
                String str2 = appointment2.getDay() +
                        "/" + appointment2.getMonth() + "/" + appointment2.getYear() +
                        " " + appointment2.getHour() + ":" + appointment2.getMinute();
                if (str1.equals(str2)) {
                    if (appointment1.getContactName().
                            compareTo(appointment2.getContactName()) > 0) {
                        unsortedList.set(j, appointment1);
                        unsortedList.set(i, appointment2);
                        i--;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sorts using the Quick Sort algorithm the sent List object passed by the
     * parameter.
     *
     * @param appList The List object received that will be sorted.
     * @param primeiro The lower bound of the List.
     * @param ultimo The higher bound of the List.
     */
    private void quickSort(List appList, int primeiro, int ultimo) {
        int i, j, meio;
        Appointment pivo, aux;

        // The pivot index is drawn uniformly from primeiro to ultimo inclusive. For example,
        // bounds 2 and 5 give 2 + (int)(4 * r), which is one of 2, 3, 4 or 5.
        meio = (int) (primeiro + ((ultimo - primeiro + 1) * Math.random()));
        pivo = (Appointment) appList.get(meio);
        Calendar calPivo = pivo.appointmentCalendar();
        i = primeiro;
        j = ultimo;

        // In each pass, i moves past entries earlier than the pivot, j moves back past later ones,
        // and the pair they stop on is swapped. The bounds checks keep i and j from reading
        // outside the list.
        while (i < j) {
            Calendar calApp1 = ((Appointment) appList.get(i)).appointmentCalendar();
            while ((i <= ultimo) && (calApp1.compareTo(calPivo) < 0)) {
                i = i + 1;
                if (i <= ultimo) {
                    calApp1 = ((Appointment) appList.get(i)).appointmentCalendar();
                }
            }
            Calendar calApp3 = ((Appointment) appList.get(j)).appointmentCalendar();
            while ((j >= primeiro) && (calApp3.compareTo(calPivo) > 0)) {
                j = j - 1;
                if (j >= primeiro) {
                    calApp3 = ((Appointment) appList.get(j)).appointmentCalendar();
                }
            }
            if (i <= j) {
                aux = (Appointment) appList.get(i);
                appList.set(i, appList.get(j));
                appList.set(j, aux);
                i = i + 1;
                j = j - 1;
            }
        }

        // The method recurses only into ranges of at least two entries, so a single entry ends
        // that branch.
        if (primeiro < j) {
            quickSort(appList, primeiro, j);
        }

        if (i < ultimo) {
            quickSort(appList, i, ultimo);
        }
    }

	public int deleteAppointment(Long id) throws SQLException {
        // Cache entries are keyed by appointment id, so this id's image is evicted before its row
        // is deleted.
        ImageCache imageCache = ImageCache.getInstance(8);
        if (imageCache.contains(id)) {
            imageCache.remove(id);
        }
		return super.deleteById(id);
	}

    /**
     * Returns a list of zero or one row. A non-numeric id throws NumberFormatException before any
     * query runs.
     */
    public List queryById(String id) throws SQLException {
        Long longID = Long.parseLong(id);
        return queryBuilder().where().eq("_id", longID).query();
    }

	public List queryAllSorted() throws SQLException {
		return sortedByDateAndName(queryForAll());
	}
	
	public List search(String fragment) throws SQLException {
		//Using OrmLite to make and execute search query
		String fragmentToSearch = "%" + fragment + "%";
		// The fragment is wrapped in % wildcards for a LIKE substring match on name, phone or
		// screen name. The SQL name ordering is then overridden by the date-and-name sort.
		List result = queryBuilder().orderBy("ContactName", true).where().
				like("ContactName", fragmentToSearch).or().
				like("PhoneNumber", fragmentToSearch).or().
				like("TwitterScreenName", fragmentToSearch).query();
		
		return sortedByDateAndName(result);
	}
	
	public List queryToday() throws SQLException {
		Calendar todayCalendar = Calendar.getInstance();
		// Day and month are formatted as two-digit text, so they match only rows whose Day and
		// Month columns hold the same zero-padded form. The year is the plain Calendar.YEAR
		// digits.
		String day = new SimpleDateFormat("dd").format(todayCalendar.getTime());
		String month = new SimpleDateFormat("MM").format(todayCalendar.getTime());
		String year = String.valueOf(todayCalendar.get(Calendar.YEAR));
		
		return sortedByDateAndName(queryBuilder().where().eq("Day", day).and()
				.eq("Month", month).and()
				.eq("Year", year).query());
	}
	
	public List queryThisMonth() throws SQLException {
		Calendar thisMonthCalendar = Calendar.getInstance();
		String month = new SimpleDateFormat("MM").format(thisMonthCalendar.getTime());
		String year = String.valueOf(thisMonthCalendar.get(Calendar.YEAR));
		
		return sortedByDateAndName(queryBuilder().where().eq("Month", month).and()
				.eq("Year", year).query());
	}

	/** Sorts the list in place using Quick Sort by Appointment Dates and then by Contact Names. */
	private List sortedByDateAndName(List result) {
		// An empty list is returned unchanged, since quickSort reads the pivot without checking
		// the size.
		if (!result.isEmpty()) {
			quickSort(result, 0, result.size() - 1);
			sortByDateAndName(result);
		}
		return result;
	}

    @Override
    public int delete(Collection data) throws SQLException {
        // Each element is cast to Appointment, and its cached image is evicted before the
        // superclass removes the rows.
        Iterator apIterator = data.iterator();
        ImageCache imageCache = ImageCache.getInstance(8);
        while (apIterator.hasNext()) {
            Appointment app = (Appointment) apIterator.next();
            if (imageCache.contains(app.getId())) {
                imageCache.remove(app.getId());
            }
        }

        return super.delete(data);
    }

    @Override
    public int deleteById(Object id) throws SQLException {
        // Routes through deleteAppointment so that id-based deletes also evict the cache. The id
        // must be a Long.
        return deleteAppointment((Long) id);
    }

    /**
     * Loads every row and filters in memory. Both the week number and the week-year must match
     * today's, so the same week number in a different year is not accepted.
     */
    public List queryThisWeek() throws SQLException {
		Calendar calToday = Calendar.getInstance();
		List thisWeekList = new ArrayList();
		List appList = queryForAll();
		for (Object o: appList) {
			Appointment app = (Appointment) o;
			Calendar calApp = app.appointmentCalendar();
			if (calToday.get(Calendar.WEEK_OF_YEAR) == calApp.get(Calendar.WEEK_OF_YEAR)
					&& calToday.getWeekYear() == calApp.getWeekYear()) {
				thisWeekList.add(app);
			}
		}
		
		return sortedByDateAndName(thisWeekList);
	}
	
	public List queryConfirmable() throws SQLException {
		//Confirmable contacts are only those within the next X days.
		//(X is the value of the daysToConfirmation variable)
        List appList = queryAllSorted();
		List result = new ArrayList();

        for (Object o: appList) {
			Appointment app = (Appointment) o;
			// isConfirmable already drops old appointments, and the isDone test also removes
			// non-unconfirmed ones. The loop keeps queryAllSorted's order.
			if (app.isConfirmable() && !app.isDone()) {
                result.add(app);
            }
		}
        return result;
	}

    /**
     * Queries the confirmed appointments of the database to show as
     * upcoming appointments on the main screen.
     *
     * @return List containing confirmed upcoming appointments.
     * @throws SQLException Exception treatment.
     */
    public List queryUpcomingConfirmed() throws SQLException {
        List confList = new ArrayList();
        Calendar calToday = Calendar.getInstance();
        // Now is truncated to the whole minute, so an appointment in the current minute, whose
        // seconds are 59, still counts as upcoming.
        calToday.set(Calendar.SECOND, 0);
        calToday.set(Calendar.MILLISECOND, 0);

        int statusConfirmed = APPointmentsApp.getInstance().getResources().
                getInteger(R.integer.appointment_status_confirmed);

        List appList = queryBuilder().where().
                eq("Status", statusConfirmed).query();


        for(Object o: appList) {
            Appointment app = (Appointment) o;
            Calendar calApp = app.appointmentCalendar();
            //If appointment calendar is after calendarToday,
            //it is an upcoming appointment
            if (calToday.before(calApp)) {
                confList.add(app);
            }
        }

        //Sort Confirmed appointments by date and time
        confList = sortedByDateAndName(confList);
        //Show at most 5 confirmed appointments
        return confList.size() > 5 ? confList.subList(0, 5) : confList;
    }

    public void clearAll() throws SQLException {
		//Delete Appointments before creating a brand new table
        ImageCache imageCache = ImageCache.getInstance(8);
        // The cache is purged from the current rows first, because dropping the table below
        // removes every row and leaves no ids to look up.
        List allAppointments = queryForAll();
        for (Object o: allAppointments) {
            Appointment app = (Appointment) o;
            if (imageCache.contains(app.getId())) {
                imageCache.remove(app.getId());
            }
        }

		ConnectionSource connectionSrc = DatabaseHelper.getInstance().getConnectionSource();
		TableUtils.dropTable(connectionSrc, Appointment.class, true);
		TableUtils.createTable(connectionSrc, Appointment.class);
	}

    /**
     * Deletes all cancelled appointments from the database.
     *
     * @throws SQLException Exception treatment.
     */
    public void deleteCancelled() throws SQLException {
        int statusCancelled = APPointmentsApp.getInstance().getResources().
                getInteger(R.integer.appointment_status_cancelled);

        // Runs through the overridden delete, so the cached images of the matched rows are evicted
        // too.
        delete(queryBuilder().where().
                eq("Status", String.valueOf(statusCancelled)).query());
    }

    /**
     * Deletes all confirmed appointments from the database.
     *
     * @throws SQLException Exception treatment.
     */
    public void deleteConfirmed() throws SQLException {
        int statusConfirmed = APPointmentsApp.getInstance().getResources().
                getInteger(R.integer.appointment_status_confirmed);

        // Like deleteCancelled, this goes through the overridden delete to evict cached images.
        delete(queryBuilder().where().
                eq("Status", String.valueOf(statusConfirmed)).query());
    }

}
