package cpu;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CPUTest {

    public static Connection conn() throws SQLException, ClassNotFoundException {

        Class.forName("com.mysql.jdbc.Driver");
        Connection con = DriverManager.getConnection(System.getProperty("db.url", "jdbc:mysql://203.0.113.10:3306/dbSunIOT"), "dbSun", "DB_PASSWORD");
        return con;
    }

    public static void cpuusage() {
        try {
            Connection con = conn();
            while (true) {
                Random rand = new Random();
                int n = rand.nextInt(90) + 10;

                OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
                RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();

                long bfprocesstime = operatingSystemMXBean.getProcessCpuTime();
                long bfuptime = runtimeMXBean.getUptime();
                long ncpus = operatingSystemMXBean.getAvailableProcessors();
                // Some work between the two samples, a few tens of milliseconds so that both
                // clocks advance (process CPU time moves in 10 ms steps, uptime in 1 ms steps)
                for (int i = 0; i < 1000000; i++) {
                    ncpus = operatingSystemMXBean.getAvailableProcessors();
                }
                long afprocesstime = operatingSystemMXBean.getProcessCpuTime();
                long afuptime = runtimeMXBean.getUptime();
                // Process CPU time is in nanoseconds and uptime in milliseconds, so this gives
                // percent of one core, not divided by ncpus. For example, 500,000,000 ns over 1000
                // ms gives 50.
                float cal = (afprocesstime - bfprocesstime) / ((afuptime - bfuptime) * 10000.0F);
                // Each server value is the measured usage capped by a random number between 10 and 99
                int usage = (int) Math.min(n, cal);
                n = rand.nextInt(90) + 10;
                int usage1 = (int) Math.min(n, cal);
                n = rand.nextInt(90) + 10;
                int usage2 = (int) Math.min(n, cal);
                n = rand.nextInt(90) + 10;
                int usage3 = (int) Math.min(n, cal);
                // Only the first value is checked; it is 0 when cal is below 1 or NaN.
                if (usage != 0) {
                    Statement st = con.createStatement();
                    // With no WHERE clause, every row of cpuusage receives these values.
                    st.executeUpdate("update cpuusage set server1='" + usage + "',server2='" + usage1 + "',server3='" + usage2 + "',server4='" + usage3 + "'");
                    st.close();
                }
                try {
                    // Samples about every two seconds; an interrupt is logged and looping
                    // continues.
                    Thread.sleep(2000L);
                } catch (InterruptedException ex) {
                    Logger.getLogger(CPUTest.class
                            .getName()).log(Level.SEVERE, null, ex);
                }

            }
        } catch (SQLException | ClassNotFoundException ex) {
            Logger.getLogger(CPUTest.class
                    .getName()).log(Level.SEVERE, null, ex);
            // A SQLException inside the loop also ends sampling for good.
        }
    }

    public static void main(String[] args) {

        cpuusage();
    }
}
