/*
 * Singleton ORMLite SQLite helper for a database named "APPointments Database" at schema version
 * 2, opened on the application context. When a new database is created, onCreate makes one table
 * for each class in entityClasses. close clears the singleton, so the next getInstance call builds
 * a fresh helper.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.util;

import android.database.sqlite.SQLiteDatabase;

import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.Appointment;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static DatabaseHelper instance;
    /**
     * Adding a class here makes onCreate create its table when the database is first created.
     */
    private final Class[] entityClasses = new Class[] { Appointment.class };

    private DatabaseHelper() {
        super(APPointmentsApp.getInstance().getApplicationContext(),
                "APPointments Database", null, 2);
    }

    public static synchronized DatabaseHelper getInstance() {
        if (instance == null)
            instance = new DatabaseHelper();
        return instance;
    }

    @Override
    public void close() {
        // Cleared before closing so that later getInstance calls do not return the closed helper.
        instance = null;
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            for (int i = 0; i < entityClasses.length; i++)
                TableUtils.createTable(connectionSource, entityClasses[i]);
        } catch (Exception e) {
            // Wrapped because onCreate cannot throw checked exceptions; a failure aborts database
            // creation.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database,
            ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }
}
