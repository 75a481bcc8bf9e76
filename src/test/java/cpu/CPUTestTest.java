/*
 * Tests CPUTest against a local MySQL dbSunIOT database, choosing the target by setting the db.url
 * system property before each run. The first test seeds cpuusage with two zero rows and runs
 * CPUTest.main on a background thread. It then polls until the rows change, checks that both rows
 * match and every value is within 1..99, and checks that open statement objects do not build up.
 * The second test points at an unreachable port and requires cpuusage to return.
 */
package cpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.management.ObjectName;
import org.junit.Test;

public class CPUTestTest {

    @Test
    public void mainWritesTheSameUsageIntoEveryRow() throws Exception {
        System.setProperty("db.url", "jdbc:mysql://127.0.0.1:3306/dbSunIOT");
        Connection con = CPUTest.conn();
        Statement st = con.createStatement();
        st.executeUpdate("delete from cpuusage");
        // The all-zero rows act as a marker, so polling stops once no row still reads 0 0 0 0.
        st.executeUpdate("insert into cpuusage values (0, 0, 0, 0), (0, 0, 0, 0)");
        // A daemon thread keeps the endless main loop from holding the JVM open after the tests.
        Thread main = new Thread(() -> CPUTest.main(new String[0]));
        main.setDaemon(true);
        main.start();
        List<String> rows = new ArrayList<>();
        // Waits up to 100 tries of 100 ms, about 10 s, re-reading every row on each try.
        for (int tries = 0; tries < 100 && (rows.isEmpty() || rows.contains("0 0 0 0")); tries++) {
            Thread.sleep(100L);
            rows.clear();
            ResultSet rs = st.executeQuery("select server1, server2, server3, server4 from cpuusage");
            while (rs.next()) {
                rows.add(rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3) + " " + rs.getInt(4));
            }
        }
        con.close();
        assertEquals(2, rows.size());
        assertEquals(rows.get(0), rows.get(1));
        for (String value : rows.get(0).split(" ")) {
            int usage = Integer.parseInt(value);
            assertTrue(rows + " out of 1..99", usage >= 1 && usage <= 99);
        }
        long statements = liveStatements();
        // Waiting 4.5 s lets more updates run, and the live statement count must not rise over
        // them.
        Thread.sleep(4500L);
        assertTrue("statements of past updates are still open", liveStatements() <= statements);
    }

    private static long liveStatements() throws Exception {
        // Gets the JVM's class histogram text through the platform MBean server.
        String histogram = (String) ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName("com.sun.management:type=DiagnosticCommand"),
                "gcClassHistogram", new Object[] {null}, new String[] {String[].class.getName()});
        // Captures the instance-count column of the Connector/J StatementImpl row, and returns 0
        // when that class has no row.
        Matcher m = Pattern.compile("(\\d+)\\s+\\d+\\s+com\\.mysql\\.cj\\.jdbc\\.StatementImpl\\s").matcher(histogram);
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    /**
     * If cpuusage never returns, the test fails after 20 s.
     */
    @Test(timeout = 20000L)
    public void cpuusageEndsWhenTheDatabaseCannotBeReached() {
        System.setProperty("db.url", "jdbc:mysql://127.0.0.1:1/dbSunIOT");
        CPUTest.cpuusage();
    }
}
