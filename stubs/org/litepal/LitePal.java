// Stand-in for LitePal (org.litepal), which no reachable registry serves: a small ORM over
// android.database.sqlite covering the calls this app makes.
package org.litepal;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LitePal {

    /**
     * Opens the database named in assets/litepal.xml (dbname, version, list of mapping classes)
     * and creates the table of each mapped class that does not exist yet.
     */
    public static void initialize(Context context) {
        String name = null;
        int version = 1;
        List<String> classes = new ArrayList<>();
        try (InputStream in = context.getAssets().open("litepal.xml")) {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(in, "UTF-8");
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e != XmlPullParser.START_TAG) continue;
                String value = p.getAttributeValue(null, "value");
                if (p.getName().equals("dbname")) name = value;
                else if (p.getName().equals("version")) version = Integer.parseInt(value);
                else if (p.getName().equals("mapping")) classes.add(p.getAttributeValue(null, "class"));
            }
            Mapping.db = context.openOrCreateDatabase(name.endsWith(".db") ? name : name + ".db", Context.MODE_PRIVATE, null);
            for (String c : classes) Mapping.db.execSQL(Mapping.createSql(Class.forName(c)));
        } catch (Exception e) {
            throw new IllegalStateException("litepal.xml", e);
        }
        Mapping.db.setVersion(version);
    }

    /** conditions[0] is the where clause, the rest are the values bound to its ? marks. */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery().where(conditions);
    }

    public static FluentQuery order(String column) {
        return new FluentQuery().order(column);
    }

    /** Deletes the row with this id; returns the number of rows deleted. */
    public static int delete(Class<?> modelClass, long id) {
        return Mapping.db.delete(Mapping.table(modelClass), "id = ?", new String[]{String.valueOf(id)});
    }
}
