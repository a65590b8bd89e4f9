/*
 * Builds a Swing window that lists automation configurations in a table, shows an input form and
 * account chooser for the selected one, and runs it on a background thread while showing coloured
 * log output. Selecting a table row calls selectionChanged, which rebuilds the form from the
 * config's Input objects. Typing in a field writes straight back into that Input, so the config
 * holds the edited values when Execute is pressed. Execute hands the selected config, the chosen
 * Credentials and the shared Logger to a pooled daemon thread, which makes a numbered log
 * directory and a ChromeDriver before calling the config. The window is the Logger's listener, so
 * logged items come back through loggerItems and are appended to the text pane.
 */
package com.obvanor.autobrowser.gui;

import com.obvanor.autobrowser.Colors;
import com.obvanor.autobrowser.Constants;
import com.obvanor.autobrowser.config.Config;
import com.obvanor.autobrowser.config.struct.Input;
import com.obvanor.autobrowser.domain.Credentials;
import com.obvanor.autobrowser.log.Logger;
import com.obvanor.autobrowser.log.LoggerItem;
import com.obvanor.autobrowser.log.LoggerListener;
import com.obvanor.autobrowser.model.AccountsComboBoxModel;
import com.obvanor.autobrowser.model.AutomationModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.chrome.ChromeDriver;

public class MainWindow extends JFrame implements LoggerListener {

    /**
     * Shared by every run; this window is registered as its listener, so any thread that logs
     * through it ends up in loggerItems.
     */
    private Logger logger;
    /**
     * Cached pool of daemon threads: each Execute press gets a thread, and daemon threads do not
     * by themselves keep the JVM running.
     */
    private ExecutorService executor;

    /**
     * Backs the left-hand table; a selected row index is passed to getConfig to find the config to
     * show or run.
     */
    private AutomationModel automationModel;

    public MainWindow() {
        // Creates every component first, because setupUi and appendLogItem below use them.
        initComponents();

        setTitle("DemoStore.example Browser Automation Version " + Constants.VERSION);
        logger = new Logger();
        logger.addListener(this);
        setupUi();

        // Written straight to the pane rather than through the logger, in the same timestamp
        // format that loggerItems uses.
        appendLogItem(Colors.DARKGREEN, LoggerItem.normal("Starting application"));

        executor = Executors.newCachedThreadPool(r -> {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setDaemon(true);
            return t;
        });

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.err.println("Shutting down executor");
                // shutdownNow interrupts running jobs when the window is closing; it does not wait
                // for them to end.
                executor.shutdownNow();
            }
        });
    }

    /**
     * Runs on each selection event and rebuilds the config form from scratch. With no row selected
     * getSelectedRow gives -1, so config stays null: the buttons are disabled, the form is emptied
     * and the method stops there.
     */
    private void selectionChanged() {
        int row = tableAutomation.getSelectedRow();
        Config config = null;
        if (row >= 0) {
            config = automationModel.getConfig(row);
        }

        buttonExecute.setEnabled(config != null);
        buttonApply.setEnabled(config != null);
        panelConfig.setEnabled(config != null);
        // The old rows are removed, and the panel revalidated and repainted, even when nothing is
        // selected, so no stale form stays on screen.
        panelForm.removeAll();
        panelForm.revalidate();
        panelForm.repaint();

        if (config == null) {
            return;
        }

        // A fresh model and renderer are installed on each selection. The renderer shows a
        // Credentials item by its username and any other value as the default renderer would.
        comboBoxCredentials.setModel(new AccountsComboBoxModel());
        comboBoxCredentials.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                if (value instanceof Credentials) {
                    value = ((Credentials) value).getUsername();
                }
                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        });

        // Each input takes one grid row y: label in column 0, text field in column 2, type hint in
        // column 4, with columns 1 and 3 as the 10-pixel gaps set up in initComponents.
        int y = 0;
        for (Input input : config.getInputs()) {
            JLabel label = new JLabel(input.getLabel());

            JTextField textField = new JTextField();
            textField.setText(input.getStringValue());
            // On each key release the trimmed text is written into the Input, which converts it by
            // type, so the config already holds the edit when Execute runs; for an INT input,
            // typing "7 " stores 7.
            textField.addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent e) {
                    String text = StringUtils.trim(textField.getText());
                    input.setStringValue(text);
                }
            });

            JLabel labelHint = new JLabel(input.getTypeHint());

            panelForm.add(label, new GridBagConstraints(0, y, 1, 1, 0.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
            panelForm.add(textField, new GridBagConstraints(2, y, 1, 1, 0.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
            panelForm.add(labelHint, new GridBagConstraints(4, y, 1, 1, 0.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));

            y++;
        }

        // A filler panel with vertical weight 1 takes the spare height so the rows stay at the
        // top. With two inputs the rows are 0 and 1, and the filler sits in row 2, spanning
        // columns 0 to 2.
        panelForm.add(new JPanel(), new GridBagConstraints(0, y, 3, 1, 0.0d, 1.0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        panelForm.revalidate();
        panelForm.repaint();
    }

    /**
     * Reads the row, account and config on the event thread, then does the slow work (directories,
     * browser start, the run itself) on an executor thread so the window stays responsive. Nothing
     * happens if no row or no account is selected.
     */
    private void buttonExecuteActionPerformed(ActionEvent evt) {
        int row = tableAutomation.getSelectedRow();
        if (row < 0) {
            return;
        }

        // The combo box has a raw type, so its selected item is cast to Credentials;
        // getSelectedItem gives null when nothing is chosen.
        Credentials credentials = (Credentials) comboBoxCredentials.getSelectedItem();
        if (credentials == null) {
            return;
        }

        Config config = automationModel.getConfig(row);

        executor.execute(() -> {
            // The logs directory is resolved against the process's working directory and created
            // with any missing parents.
            Path path = Paths.get("." + File.separator + "logs").toAbsolutePath().normalize();
            File file = new File(path.toString());
            if (!file.exists()) {
                file.mkdirs();
            }
            // pick the first unused numbered subdirectory for this run's logs
            File logPath = null;
            int i = 0;
            int retries = 0;
            // mkdirs returns false for a directory that already exists. With logs/0 and logs/1
            // present, the loop tries 0, then 1, then creates 2 and stops; at most 1000 names are
            // tried.
            do {
                retries++;
                logPath = new File(file, Integer.toString(i++));
                if (logPath.mkdirs()) {
                    break;
                }
            } while (retries < 1000);

            // A new browser is started for each run and passed to the config together with the
            // shared logger and the chosen account.
            ChromeDriver driver = new ChromeDriver();
            try {
                config.setLogPath(logPath);
                config.execute(driver, logger, credentials);
            } catch (Exception e) {
                logger.fail("Execution failed: " + StringUtils.substringBefore(e.toString(), "\n"));
                e.printStackTrace();
            }
        });
    }

    private void buttonApplyActionPerformed(ActionEvent e) {
    }

    /**
     * Called by the Logger with a batch of items; each becomes one timestamped line coloured by
     * type: ERROR red, SUCCESS dark green, anything else black. A new SimpleDateFormat per call
     * avoids sharing one, since that class is not thread-safe.
     */
    @Override
    public void loggerItems(List<LoggerItem> items) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
        for (LoggerItem item : items) {
            String line = String.format("[%s]: %s\r\n", sdf.format(item.getTimestamp()), item.getMessage());
            Color color;
            switch (item.getType()) {
                case ERROR:
                    color = Color.red;
                    break;
                case SUCCESS:
                    color = Colors.DARKGREEN;
                    break;
                default:
                    color = Color.black;
                    break;
            }
            appendLog(color, line);
        }
    }

    private void appendLogItem(Color color, LoggerItem item) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
        String line = String.format("[%s]: %s\r\n", sdf.format(item.getTimestamp()), item.getMessage());
        appendLog(color, line);
    }

    /**
     * Appends one coloured line at the end of the pane. Moving the caret to the end leaves an
     * empty selection there, so setCharacterAttributes sets the attributes for newly inserted
     * text, and replaceSelection inserts the line in that colour. The false flag merges the colour
     * into the existing input attributes instead of replacing them.
     */
    private void appendLog(Color c, String s) {
        StyleContext sc = StyleContext.getDefaultStyleContext();
        AttributeSet aset = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, c);

        int len = textPaneLog.getDocument().getLength();
        textPaneLog.setCaretPosition(len);
        textPaneLog.setCharacterAttributes(aset, false);
        textPaneLog.replaceSelection(s);
    }

    /**
     * Called once from the constructor after initComponents. The Apply button starts disabled and
     * hidden, and Execute and the config panel stay disabled until selectionChanged finds a
     * config.
     */
    private void setupUi() {
        this.automationModel = new AutomationModel();

        this.buttonExecute.setEnabled(false);
        this.buttonApply.setEnabled(false);
        this.buttonApply.setVisible(false);
        this.panelConfig.setEnabled(false);

        scrollPaneAutomation.getViewport().setBackground(Color.white);
        this.tableAutomation.setModel(automationModel);
        // Single selection makes getSelectedRow the only selected row, which selectionChanged and
        // the Execute handler rely on.
        this.tableAutomation.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        ListSelectionModel selectionModel = this.tableAutomation.getSelectionModel();
        selectionModel.addListSelectionListener((e) -> selectionChanged());

        this.textPaneLog.setFont(new Font("Monospaced", Font.BOLD, 12));
        // Shows a one-item Copy menu when the platform treats the mouse release as a popup
        // trigger; the item is disabled when the selection is empty, that is, when its start
        // equals its end.
        this.textPaneLog.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    JPopupMenu menu = new JPopupMenu();
                    JMenuItem item = new JMenuItem(new DefaultEditorKit.CopyAction());
                    item.setText("Copy");
                    item.setEnabled(textPaneLog.getSelectionStart() != textPaneLog.getSelectionEnd());
                    menu.add(item);
                    menu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });

        // Clears the placeholder label, field and hint that initComponents put in the form, so the
        // form stays empty until a row is selected.
        this.panelForm.removeAll();
        this.panelForm.revalidate();
        this.panelForm.repaint();
    }

    /**
     * Builds the component tree. The table sits on the left of a split pane. On the right, a log
     * pane runs along the bottom and the config panel fills the rest, with the account chooser at
     * its top, the buttons at its bottom and the form in its centre.
     */
    private void initComponents() {
        splitPane1 = new JSplitPane();
        scrollPaneAutomation = new JScrollPane();
        tableAutomation = new JTable();
        panelRight = new JPanel();
        scrollPaneLog = new JScrollPane();
        textPaneLog = new JTextPane();
        panelConfig = new JPanel();
        panelAccount = new JPanel();
        labelCredentials = new JLabel();
        comboBoxCredentials = new JComboBox<>();
        panelButtons = new JPanel();
        buttonApply = new JButton();
        buttonExecute = new JButton();
        panelForm = new JPanel();
        labelPlaceholder = new JLabel();
        textFieldPlaceholder = new JTextField();
        labelHint = new JLabel();
        vSpacer1 = new JPanel(null);

        //======== this ========
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== splitPane1 ========
        {

            //======== scrollPaneAutomation ========
            {
                scrollPaneAutomation.setAutoscrolls(true);
                scrollPaneAutomation.setBorder(null);

                //---- tableAutomation ----
                tableAutomation.setPreferredScrollableViewportSize(new Dimension(300, 400));
                tableAutomation.setShowHorizontalLines(false);
                tableAutomation.setShowVerticalLines(false);
                scrollPaneAutomation.setViewportView(tableAutomation);
            }
            splitPane1.setLeftComponent(scrollPaneAutomation);

            //======== panelRight ========
            {
                panelRight.setLayout(new BorderLayout());

                //======== scrollPaneLog ========
                {
                    scrollPaneLog.setMinimumSize(new Dimension(40, 200));
                    // In the SOUTH slot of a BorderLayout only the preferred height counts, so the
                    // log pane is 200 pixels high and takes the full width.
                    scrollPaneLog.setPreferredSize(new Dimension(8, 200));
                    scrollPaneLog.setViewportView(textPaneLog);
                }
                panelRight.add(scrollPaneLog, BorderLayout.SOUTH);

                //======== panelConfig ========
                {
                    panelConfig.setLayout(new BorderLayout());

                    //======== panelAccount ========
                    {
                        panelAccount.setLayout(new FlowLayout(FlowLayout.LEFT));

                        //---- labelCredentials ----
                        labelCredentials.setText("Account:");
                        panelAccount.add(labelCredentials);
                        panelAccount.add(comboBoxCredentials);
                    }
                    panelConfig.add(panelAccount, BorderLayout.NORTH);

                    //======== panelButtons ========
                    {
                        panelButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));

                        //---- buttonApply ----
                        buttonApply.setText("Apply");
                        buttonApply.addActionListener(e -> buttonApplyActionPerformed(e));
                        panelButtons.add(buttonApply);

                        //---- buttonExecute ----
                        buttonExecute.setText("Execute");
                        buttonExecute.addActionListener(e -> buttonExecuteActionPerformed(e));
                        panelButtons.add(buttonExecute);
                    }
                    panelConfig.add(panelButtons, BorderLayout.SOUTH);

                    //======== panelForm ========
                    {
                        panelForm.setBorder(new EmptyBorder(10, 10, 10, 10));
                        // Six columns: 0, 2 and 4 hold label, field and hint, 1 and 3 are 10-pixel
                        // gaps, and column 2's weight of 1.0 lets the text field take extra width.
                        panelForm.setLayout(new GridBagLayout());
                        ((GridBagLayout) panelForm.getLayout()).columnWidths = new int[]{0, 10, 166, 10, 0, 0};
                        ((GridBagLayout) panelForm.getLayout()).rowHeights = new int[]{0, 0, 0};
                        ((GridBagLayout) panelForm.getLayout()).columnWeights = new double[]{0.0, 0.0, 1.0, 0.0, 0.0, 1.0E-4};
                        ((GridBagLayout) panelForm.getLayout()).rowWeights = new double[]{0.0, 0.0, 1.0E-4};

                        //---- labelPlaceholder ----
                        labelPlaceholder.setText("This is a sample label");
                        panelForm.add(labelPlaceholder, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                        panelForm.add(textFieldPlaceholder, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

                        //---- labelHint ----
                        labelHint.setText("Number");
                        panelForm.add(labelHint, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

                        //---- vSpacer1 ----
                        panelForm.add(vSpacer1, new GridBagConstraints(0, 1, 3, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                    }
                    panelConfig.add(panelForm, BorderLayout.CENTER);
                }
                panelRight.add(panelConfig, BorderLayout.CENTER);
            }
            splitPane1.setRightComponent(panelRight);
        }
        contentPane.add(splitPane1, BorderLayout.CENTER);
        // pack sizes the frame from preferred sizes, including the table's 300 by 400 viewport.
        // The frame is then centred on its owner, or on the screen when there is none.
        pack();
        setLocationRelativeTo(getOwner());
    }

    private JSplitPane splitPane1;
    private JScrollPane scrollPaneAutomation;
    private JTable tableAutomation;
    private JPanel panelRight;
    private JScrollPane scrollPaneLog;
    private JTextPane textPaneLog;
    private JPanel panelConfig;
    private JPanel panelAccount;
    private JLabel labelCredentials;
    /**
     * Raw type; its items are cast to Credentials by the renderer check and the Execute handler.
     */
    private JComboBox comboBoxCredentials;
    private JPanel panelButtons;
    private JButton buttonApply;
    private JButton buttonExecute;
    /**
     * Rebuilt by selectionChanged on each selection, reusing the GridBagLayout column setup from
     * initComponents.
     */
    private JPanel panelForm;
    private JLabel labelPlaceholder;
    private JTextField textFieldPlaceholder;
    private JLabel labelHint;
    private JPanel vSpacer1;
}
