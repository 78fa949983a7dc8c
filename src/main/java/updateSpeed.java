/*
 * Runs a background loop that about every 50 ms queues a task on the Swing event thread to refill
 * the UI's list with the non-null entries of the shared speed array; the list's model must be a
 * DefaultListModel or the cast fails.
 */
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

class updateSpeed extends Thread {

    private static Logger log = Logger.getLogger(updateSpeed.class);
    private MainUI ui;

    public updateSpeed(MainUI ui) {
        this.ui = ui;
    }

    @Override
    public void run() {
        JList jl = ui.getjList1();
        // A fixed height of 14 pixels lets the list skip measuring each cell through its renderer.
        jl.setFixedCellHeight(14);
        while (true) {
            final DefaultListModel dlm = (DefaultListModel) jl.getModel();
            // The model is refilled on the event thread, which paints the list from it.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    dlm.clear();
                    for (int i = 0; i < PooledSocketsServer.speed.length; i++) {
                        // Null slots are skipped, so the list shows only filled entries, in array
                        // order.
                        if (PooledSocketsServer.speed[i] != null) {
                            dlm.addElement(PooledSocketsServer.speed[i]);
                        }
                    }
                }
            });
            try {
                // An interrupt is only logged, so the loop keeps running.
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                log.debug("",ex);
            }
        }
    }
}
