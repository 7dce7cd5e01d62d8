/*
 * Builds comma-separated key=value alarm records and passes each one to Targets.writeln. start
 * launches a single background thread that sends a record every 20 seconds, reflecting the current
 * alarm state. setAlarm and setClear switch the status between OPEN and CLEAR and replace the
 * level and description. These methods, setIP and send all lock the same instance, so a record is
 * never built while the state is half-updated. alarm_id increases by one with each record.
 */
package com.lorsaza.Jutil;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TargetHeartBeat {
    private Targets targets;
    private String node_id;
    private String shelf_id;
    private String ems_id;
    private boolean is_initial = false;
    private String local_ip;
    private String alarm_status ;
    private String alarm_level ;
    private String descrption;
    private int alarm_id = 1;
    /**
     * SimpleDateFormat is not thread-safe; here it is only used by createAlarm, which runs inside
     * the synchronized send.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    /**
     * Seconds the thread sleeps before each record.
     */
    public final static int HEATBEAT_GAP_SECOND = 20;
    private String slot_id;
    private String port_id;
    private String node_name;
    private String alarm_Con;
    private String path_id;
    private String logicport_id;

    public TargetHeartBeat(Targets targets, String ems_id,
            String node_id, String shelf_id) {
        this.targets = targets;
        this.node_id = node_id;
        this.shelf_id = shelf_id;
        this.ems_id = ems_id;
        alarm_status = "CLEAR";
        alarm_level = "";
        descrption = "";
        slot_id = "";
        port_id = "";
        alarm_Con = "heartbeat";
        try {
            local_ip = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            local_ip = "";
        }
    }

    private String createAlarm() {
        long now_time = System.currentTimeMillis();
        String now_time_str = sdf.format(new Date(now_time));
        // alarm_id is read and then incremented, so the records carry 1, 2, 3 and so on.
        // alarm_update is epoch seconds: 12345678 ms becomes 12345.
        String sAlarm = "type=" + "0" + "," + "alarm_id=" + "" + (alarm_id++) + ","
                + "alarm_type=" + "" + "," + "alarm_status=" + alarm_status
                + "," + "event_name=" + "up" + "," + "node_id=" + node_id + ","
                + "node_cpss=" + local_ip + "," + "shelf_id=" + shelf_id + ","
                + "slot_id=" + slot_id + "," + "port_id=" + port_id + ","
                + "description=" + descrption + "," + "Alm_Con=" + alarm_Con
                + "," + "alarm_level=" + alarm_level + "," + "vendor_type=" + ems_id + ","
                + "debug_alarm_time=" + now_time_str + "," + "alarm_update="
                + now_time / 1000L;
        return sAlarm;
    }

    /**
     * Marks the alarm OPEN; the next periodic record carries the new level and description.
     */
    public synchronized void setAlarm(String alarm_level, String descrption) {
        this.alarm_status = "OPEN";
        this.alarm_level = alarm_level;
        this.descrption = descrption;

    }

    public synchronized void setClear(String alarm_level, String descrption) {
        this.alarm_status = "CLEAR";
        this.alarm_level = alarm_level;
        this.descrption = descrption;
    }

    public synchronized void setIP(String ip) {
        this.local_ip = ip;
    }

    public void start() {
        this.heartBeatThread();
    }

    private synchronized void send() {
        targets.writeln(createAlarm());
    }

    public void heartBeatThread() {
        // Later calls return without starting a second thread.
        if (is_initial)
            return;
        is_initial = true;
        try {

            // The thread sleeps before sending, so the first record goes out about 20 seconds
            // after start. The loop never exits, and errors are printed while the loop keeps
            // going.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(HEATBEAT_GAP_SECOND
                                    * 1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            send();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
