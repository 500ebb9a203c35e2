/*
 * Runs a Swing console window for sending device and access point commands over a Vert.x event
 * bus. The user types a command after the "CS:>" prompt in the upper text area. Enter passes the
 * text after the last prompt to parseAndExecuteCommand, which matches the first token against
 * fixed opcodes, collects further input through JOptionPane dialogs and calls EventBusLowLevelAPI.
 * Replies arrive asynchronously on the "backend.notification.hmip" address and are logged in the
 * lower area; device-list replies refill deviceIDs, which the device choosers offer. Most commands
 * need accessPointID, set by "ap" or a configuration property, and device commands also need a
 * prior "ldev". A key listener adds command history, tab completion and guarded caret movement on
 * top of the plain text area.
 */
package de.eq3.cbcs.vertx.eventbus.shell;

import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.FirmwareVersion;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.BackendNotificationLogWriter;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.INotificationDTO;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

/**
 * Holds both text areas and all shell state. The one-argument constructor builds and shows the
 * window at once; the no-argument constructor leaves everything unset until initialize is called.
 */
public class EventBusCommandShell extends JFrame {

    /**
     * Dialog titles, labels and log fragments shared by several command cases below. The titles
     * are also passed to chooseDeviceFromList as the chooser window titles.
     */
    private static final String AND_LINK_PARTNER_WITH_SGTIN = " and link partner with SGTIN ";
    private static final String ASK_CONFIG = "Ask Config";
    private static final String ASK_LINKS = "Ask Links";
    private static final String ASK_LINK_CONFIG = "Ask Link Config";
    private static final String ASK_VALUE = "Ask Value";
    private static final String BLANK = "";
    private static final String CENTRAL_DEVICE_CHANNEL = "Central Device Channel";
    private static final String CHANNEL = " channel ";
    private static final String CLONE_DEVICE = "Clone Device";
    private static final String CREATE_GROUP_LINK = "Create Group Link";
    private static final String CREATE_LINK = "Create Link";
    private static final String CREATING_LINK_BETWEEN_DEVICE_WITH_SGTIN = "Creating link between device with SGTIN ";
    private static final String DEVIANT_ADDRESS = "Deviant Address";
    private static final String DEVICE_CHANNEL = "Device Channel";
    private static final String FIRST_DEVICE_CHANNEL = "First Device Channel";
    private static final String GET_LINK_CONFIG = "Get Link Config";
    private static final String GET_VALUE = "Get Value";
    private static final String LINK_PARTNER_CHANNEL = "Link Partner Channel";
    private static final String LIST_LINKS = "List Links";
    private static final String NO_DEVICES_CALL_LDEV = "No devices - you may call 'ldev' first";
    private static final String PLEASE_ACCESS_POINT = "Please set an Access Point first";
    private static final String REMOVE_LINK = "Remove Link";
    private static final String RESTORE_DEVICE = "Restore Device";
    private static final String SEND_UNCONDITIONAL_SWITCH = "Send unconditional switch";
    private static final String SET_CONFIG = "Set Config";
    private static final String SET_LINK_CONFIG = "Set Link Config";
    private static final String SET_VALUE = "Set Value";
    private static final String UPDATE = "Update";
    /**
     * Opcodes typed as the first token of a command line. The switch in parseAndExecuteCommand
     * compares them exactly and case-sensitively, so "LAP" falls through to the help listing. To
     * appear in help and tab completion, an opcode must also be added in setupCommands, at the
     * same position as its help text in setupCommandsHelp.
     */
    private static final String COMMAND_LIST_ACCESS_POINTS = "lap";
    private static final String COMMAND_SET_ACCESS_POINT = "ap";
    private static final String COMMAND_LIST_DEVICES = "ldev";
    private static final String COMMAND_DELETE_DEVICE = "del";
    private static final String COMMAND_INCLUDE_SINGLE_DEVICE_WITH_GIVEN_KEY = "inc";
    private static final String COMMAND_INCLUDE_SINGLE_DEVICE = "incmaster";
    private static final String COMMAND_INCLUDE_ALL_DEVICES = "incall";
    private static final String COMMAND_STOP_INCLUSION = "stop";
    private static final String COMMAND_CREATE_LINK = "link";
    private static final String COMMAND_REMOVE_LINK = "unlink";
    private static final String COMMAND_CREATE_LINK_WITH_CENTRAL = "linkc";
    private static final String COMMAND_REMOVE_LINK_WITH_CENTRAL = "unlinkc";
    private static final String COMMAND_LIST_LINKS = "llink";
    private static final String COMMAND_SET_STATE = "valset";
    private static final String COMMAND_SET_STATE_WITH_DEVIANT_ADDRESS = "valsetdeviant";
    private static final String COMMAND_GET_STATE = "valget";
    private static final String COMMAND_REQUEST_STATE = "valask";
    private static final String COMMAND_REQUEST_SERVICE_STATE = "serviceask";
    private static final String COMMAND_SET_CONFIGURATION = "confset";
    private static final String COMMAND_GET_CONFIGURATION = "confget";
    private static final String COMMAND_REQUEST_CONFIGURATION = "confask";
    private static final String COMMAND_RESTORE_DEVICE_CONFIGURATION = "devrestore";
    private static final String COMMAND_CLONE_DEVICE_CONFIGURATION = "devclone";
    private static final String COMMAND_REQUEST_LINKS = "linkask";
    private static final String COMMAND_SET_LINK_CONFIGURATION = "linkconfset";
    private static final String COMMAND_GET_LINK_CONFIGURATION = "linkconfget";
    private static final String COMMAND_REQUEST_LINK_CONFIGURATION = "linkconfask";
    private static final String COMMAND_LIVE_UPDATE_DEVICE = "updateLive";
    private static final String COMMAND_UPDATE_DEVICE = "update";
    private static final String COMMAND_UPDATE_DEVICE_FORCED = "updateForced";
    private static final String COMMAND_CANCEL_PENDING_UPDATE_DEVICE = "updateCancelPending";
    private static final String COMMAND_UPDATE_CHECK_DEVICE_TYPE = "updateCheckType";
    private static final String COMMAND_RESET_ACCESS_POINT_COPRO = "resetAPCopro";
    private static final String COMMAND_GET_ACCESS_POINT_DEFAULT_IP = "getDefaultIP";
    private static final String COMMAND_READD_ACCESS_POINT_LINK_PARTNER = "readdLinkPartner";
    private static final String COMMAND_UPDATE_ACCESS_POINT = "updateAP";
    private static final String COMMAND_LOAD_FIRMWARE = "loadFirmware";
    private static final String COMMAND_REQUEST_ROUTING_TABLE = "routingask";
    private static final String COMMAND_CREATE_GROUP_LINK = "groupLink";
    private static final String COMMAND_EXCHANGE_ACCESS_POINT = "apexchange";
    private static final String COMMAND_LOAD_ACCESS_POINT = "apload";
    private static final String COMMAND_ADD_ACCESS_POINT_BLACKLIST = "blacklist";
    private static final String COMMAND_REMOVE_ACCESS_POINT_BLACKLIST = "unblacklist";
    private static final String COMMAND_REBOOT_DEVICE = "reboot";
    private static final String COMMAND_SEND_UNCONDITIONALSWITCH = "ucs";
    private static final String COMMAND_SEND_VIRTUAL_REMOTE_UNCONDITIONALSWITCH = "vrc";
    private static final String COMMAND_SEND_OEM_CONTAINER = "oem";
    private static final String COMMAND_EXECUTE_TEST_STEP = "testStep";
    private static final String COMMAND_SET_TEST_STATE = "testStateSet";
    private static final String COMMAND_GET_TEST_STATE = "testStateGet";

    /**
     * Opcode of the case that sends a raw hexadecimal EMC command frame to a chosen device.
     */
    private static final String COMMAND_EXECUTE_EMC_COMMAND = "emc";

    private static final String COMMAND_SEND_EMC_DATA = "emcData";
    private static final String COMMAND_SEND_SIMULATED_BACKBONE_FRAME = "sim";
    private static final String COMMAND_SEND_ENCRYPTED_SIMULATED_BACKBONE_FRAME = "simc";
    private static final String COMMAND_SEND_SIMULATED_OUTGOING_BACKBONE_FRAME = "simo";
    private static final String COMMAND_GET_ROUTING_INFORMATION = "route";

    /**
     * Opcode of the case that posts a free-form JSON message to a typed event bus address.
     */
    private static final String COMMAND_EVENT = "event";

    // for coloring the copy selection
    public static final Highlighter.HighlightPainter colorHighlighter = new DefaultHighlighter.DefaultHighlightPainter(Color.GRAY);

    // QR code parsing (SGTIN and device key)
    private static final String REGULAR_EXPRESSION = "^[A-Z]{2}[0-9A-F]{2}SG([0-9A-F]{24})DLK([0-9A-F]{32})";
    /**
     * Matches a QR-code string in this order: two upper-case letters, two hex digits, the literal
     * "SG", a captured group of 24 hex digits used as the SGTIN, the literal "DLK", and a captured
     * group of 32 hex digits used as the device key. The match is 65 characters long. The ^ anchor
     * forces the match to start at the first character, and because only find() is called, text
     * after the key is tolerated.
     */
    private final Pattern PATTERN = Pattern.compile(REGULAR_EXPRESSION);

    private static final long serialVersionUID = -1266259061851116677L;
    /**
     * Appended after every log line. getCurrentLineText also splits the transcript on it.
     */
    private static final String NEWLINE = "\n";
    /**
     * Joins SGTIN and type label in deviceIDs entries ("SGTIN : label"). getSgtin cuts entries
     * back at its first occurrence, so the label never reaches the API.
     */
    private static final String TYPE_DELIMITER = " : ";
    /**
     * Window title text, also written as the first line of the interaction transcript.
     */
    private static final String TITLE = "Cloud Ready RFD - Command Shell";

    // right mouse button menu
    final JPopupMenu rightMouseButtonMenu = new JPopupMenu();

    /**
     * Holds the whole session transcript. The command being edited is always the text after the
     * last "CS:>" prompt. The prompt is four characters long, which is why several offset
     * calculations below add or compare against 4.
     */
    private JTextArea interactionTextArea;
    /**
     * Read-only log for outgoing-command messages and every incoming notification. It is written
     * both from the Swing thread and from the event bus handler.
     */
    private JTextArea notificationTextArea;
    /**
     * Lines of the form "opcode + help" that the default case prints when an unknown command is
     * entered.
     */
    private ArrayList<String> commandList;
    /**
     * Bare opcodes in registration order, used by handleTab for prefix completion. It is filled as
     * a side effect of setupCommands, not by assigning that method's return value.
     */
    private ArrayList<String> commands;
    /**
     * Mirrors the auto-scroll check box. The notification handler reads it before forcing the
     * caret to the end.
     */
    private boolean autoScrollToEnd = true;
    /**
     * Command history. The raw text of each recognised command, still ending in its newline, is
     * appended before the command runs, so cancelled or failed commands are kept too. The help
     * fallback adds nothing.
     */
    private LinkedList<String> usedCommands = new LinkedList<String>();
    /**
     * History cursor for Up/Down. A value of -1 means no browsing is in progress; handleEnter
     * resets it so the next Up starts from the newest entry.
     */
    private int upDownCounter = -1;
    /**
     * Direction of the previous Left/Right release. handleLeft and handleRight use it to decide
     * whether to issue a synthetic arrow press.
     */
    private boolean lastDirectionWasLeft = false;

    /**
     * Index of the next completion candidate. A value of -1 means the next Tab computes a fresh
     * candidate list; any typed character other than Tab sets it back to -1.
     */
    private int autoCompletionCyclingCounter = -1;
    /**
     * Candidates for the current completion cycle. For an empty line it refers to the commands
     * list itself rather than a copy.
     */
    private ArrayList<String> nearestSelection = new ArrayList<>();

    /**
     * SGTIN of the access point that device commands target. It is null until set by the
     * configuration property or by "ap", and nearly every case checks it before sending a request.
     */
    private String accessPointID;
    /**
     * Sends every request. It is created in initializeUI from the same Vert.x instance that the
     * notification consumer listens on.
     */
    private EventBusLowLevelAPI lowLevelAPI;
    private Vertx vertxInstance;
    /**
     * Entries for the device choosers: "CENTRAL_DEVICE" followed by "SGTIN : label" strings,
     * rebuilt by parseDevices. It stays empty until the first device list arrives, which is what
     * the "No devices" checks test.
     */
    private ArrayList<String> deviceIDs;
    /**
     * Tokens of the command being executed, split on single spaces. getValueOne and the delete
     * case read them while the switch is running.
     */
    private String[] parameters;

    /**
     * Stores the Vert.x instance, then builds and shows the window immediately.
     */
    public EventBusCommandShell(final Vertx vertxInstance) {
        this.vertxInstance = vertxInstance;
        initializeUI();
    }

    /**
     * Leaves every field that initializeUI sets as null; initialize(Vertx) must be called before
     * the frame is used.
     */
    public EventBusCommandShell() {
    }

    /**
     * Deferred counterpart of the one-argument constructor, for callers that create the frame
     * first and supply Vert.x later.
     */
    public void initialize(final Vertx vertxInstance) {
        this.vertxInstance = vertxInstance;
        initializeUI();
    }

    /**
     * The main method for starting the command shell.
     *
     * @param args the main arguments
     */
    public static void main(final String[] args) {
        // Properties are loaded first because initializeUI reads the preset access point from
        // them.
        ServiceProperties.init();

        // A standalone Vert.x instance; the shell both sends requests and consumes notifications
        // on its event bus.
        final Vertx localVertxInstance = Vertx.vertx();

        // Create the command shell
        new EventBusCommandShell(localVertxInstance);
    }

    /**
     * Builds both text areas, disables the keys the listener takes over, wires the copy/paste
     * menu, subscribes to notifications and shows the window. It must run after vertxInstance is
     * set, because both the low-level API and the event bus consumer use it.
     */
    private void initializeUI() {

        // Change caret color
        UIManager.getLookAndFeelDefaults().put("Cursor.caretForeground", Color.red);

        // Preset the access point from config
        final String AP_SGTIN = ServiceProperties.get("Eventbus.Command.Shell.AccessPoint");
        // A non-empty property presets the access point, so commands work without typing "ap". The
        // window title is only set on the other branch.
        if (AP_SGTIN != null && AP_SGTIN.length() > 0) {
            accessPointID = AP_SGTIN;
        } else {
            setTitle(TITLE);
        }

        // Also fills the commands field used by tab completion.
        commandList = setupCommandsWithHelp();
        lowLevelAPI = new EventBusLowLevelAPI(vertxInstance);
        // Starts empty, so device commands report "No devices" until a device-list reply has been
        // parsed.
        deviceIDs = new ArrayList<String>();

        //Fill the notification text area
        notificationTextArea = new JTextArea();
        JScrollPane notificationScrollPane = new JScrollPane(notificationTextArea);
        notificationScrollPane.setAutoscrolls(true);
        // The horizontal scroll bar is always shown, even though line wrap below normally keeps
        // lines within the width.
        notificationScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

        // Write it in the notification text area with appropriate layout.
        notificationTextArea.setBackground(new Color(255, 255, 255));
        notificationTextArea.setFont(new Font("Monospaced", Font.BOLD, 13));
        notificationTextArea.setForeground(Color.BLACK);
        notificationTextArea.setLineWrap(true);
        notificationTextArea.setWrapStyleWord(true);
        notificationTextArea.setEditable(false);
        // ALWAYS_UPDATE lets the caret follow text appended from the event bus handler's thread,
        // not only from the Swing thread, which keeps the log scrolled to the end. The check box
        // below switches between this policy and UPDATE_WHEN_ON_EDT.
        DefaultCaret caret = (DefaultCaret) notificationTextArea.getCaret();
        caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

        // Fill the interaction text area
        interactionTextArea = new JTextArea();
        // The transcript starts with the title, a blank line and the first prompt. The caret
        // listener and the line helpers rely on the prompt being "CS:>" and on it starting the
        // last line.
        interactionTextArea.setText(TITLE + "\n\n" + "CS:>");
        JScrollPane interactionScrollPane = new JScrollPane(interactionTextArea);
        interactionScrollPane.setAutoscrolls(true);
        interactionScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

        // Write it in the interaction text area and wait for user interaction (init).
        interactionTextArea.setEditable(true);
        interactionTextArea.setBackground(new Color(1, 36, 86));
        interactionTextArea.setFont(new Font("Monospaced", Font.BOLD, 13));
        interactionTextArea.setSelectedTextColor(java.awt.Color.RED);
        interactionTextArea.setForeground(Color.WHITE);
        interactionTextArea.setLineWrap(true);
        interactionTextArea.setWrapStyleWord(true);
        interactionTextArea.setCaretColor(Color.WHITE);
        // Puts the caret at the end so typing starts after the prompt and the caret listener keeps
        // the area editable.
        interactionTextArea.setCaretPosition(interactionTextArea.getDocument().getLength());

        // Disable some keys
        disableKeysUpDown(interactionTextArea.getInputMap());
        disableKeysLeftRight(interactionTextArea.getInputMap());
        disableTab(interactionTextArea.getInputMap());

        // Copy / paste menu for the right mouse button
        JMenuItem copyMenuItem = new JMenuItem("Copy");
        JMenuItem pasteMenuItem = new JMenuItem("Paste");
        JSeparator seperator = new JSeparator();

        // Menu order is Copy, a separator, then Paste.
        this.rightMouseButtonMenu.add(copyMenuItem);
        this.rightMouseButtonMenu.add(seperator);
        this.rightMouseButtonMenu.add(pasteMenuItem);
        this.rightMouseButtonMenu.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));

        // Hide the menu when the focus gets lost
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
            @Override
            public void eventDispatched(final AWTEvent event) {
                if (event.paramString().contains("FOCUS_LOST")) {
                    rightMouseButtonMenu.setVisible(false);
                }
            }
        }, AWTEvent.FOCUS_EVENT_MASK);

        // Copies only the current selection. With nothing selected the clipboard is left
        // untouched; the menu closes either way.
        copyMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                String data = interactionTextArea.getSelectedText();
                if (data != null) {
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(data), null);
                }
                rightMouseButtonMenu.setVisible(false);
            }
        });

        // Pasted text is appended to the end of the whole transcript, which is the current command
        // line, whatever the caret position. Non-text clipboard contents leave the area unchanged.
        pasteMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                Clipboard systemClipboard = Toolkit.getDefaultToolkit()
                        .getSystemClipboard();
                Transferable clipboardData = systemClipboard.getContents(null);
                Object data = null;

                // A failed conversion is only printed, leaving data null so nothing is pasted.
                if (clipboardData.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    try {
                        data = clipboardData.getTransferData(DataFlavor.stringFlavor);
                    } catch (UnsupportedFlavorException | IOException e1) {
                        e1.printStackTrace();
                    }
                }

                if (data != null) {
                    DataFlavor dtList[] = clipboardData.getTransferDataFlavors();
                    // A clipboard reporting no flavors returns early; in that case the menu stays
                    // open.
                    if (dtList.length == 0) {
                        return;
                    }

                    String dataString = data.toString();
                    interactionTextArea.setText(interactionTextArea.getText() + dataString);
                }

                rightMouseButtonMenu.setVisible(false);
            }
        });

        interactionTextArea.addCaretListener(new CaretListener() {

            @Override
            public void caretUpdate(final CaretEvent e) {
                int numLinesInteractionTextArea = interactionTextArea.getLineCount();
                try {
                    // Offset just after the prompt on the last line. If the last line starts at
                    // offset 120, the area is editable only while the caret is at 124 or later.
                    // Making it read-only elsewhere stops edits to earlier transcript lines and to
                    // the prompt itself.
                    int startOfCommandLine = interactionTextArea.getLineStartOffset(numLinesInteractionTextArea - 1) + 4;
                    if (interactionTextArea.getCaretPosition() < startOfCommandLine) {
                        interactionTextArea.setEditable(false);
                    } else {
                        interactionTextArea.setEditable(true);
                    }
                } catch (BadLocationException e1) {
                    e1.printStackTrace();
                }
            }
        });

        interactionTextArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(final MouseEvent e) {
                try {
                    // On mouse release, the current selection is marked with the gray painter;
                    // these marks stay until the pointer leaves the area.
                    interactionTextArea.getHighlighter().addHighlight(interactionTextArea.getSelectionStart(),
                            interactionTextArea.getSelectionEnd(), colorHighlighter);
                } catch (BadLocationException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void mouseExited(final MouseEvent e) {
                interactionTextArea.getHighlighter().removeAllHighlights();
            }

            @Override
            public void mouseClicked(final MouseEvent e) {

                rightMouseButtonMenu.setVisible(false);

                // Right button only: focus is moved to the area first, then the popup is placed at
                // the pointer's screen position, 13 pixels lower, and shown.
                if (e.getButton() == MouseEvent.BUTTON3) {

                    if (!interactionTextArea.isFocusOwner()) {
                        interactionTextArea.requestFocus();
                    }

                    Point position = MouseInfo.getPointerInfo().getLocation();
                    position.y += 13;
                    rightMouseButtonMenu.setLocation(position);
                    rightMouseButtonMenu.setVisible(true);
                }
            }
        });

        // Closing the window disposes it instead of exiting. The Vert.x instance is not closed
        // here.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Subscribe to the notifications.
        vertxInstance.eventBus().consumer("backend.notification.hmip", getNotificationHandler());

        // Add a key listener on the interaction text area
        interactionTextArea.addKeyListener(new InteractionTextAreaKeyListener());

        // Starts checked, matching autoScrollToEnd's initial value of true.
        JCheckBox autoScrollToEndCheck = new JCheckBox("auto scroll to end", true);
        autoScrollToEndCheck.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                // Toggling changes two things. The caret update policy decides whether appends
                // from the event bus thread move the caret, and the flag decides whether the
                // handler forces the caret to the end. Each change is also noted in the log.
                if (autoScrollToEndCheck.isSelected()) {
                    // Enabled auto scroll to end
                    caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
                    notificationTextArea.append("/enabled auto scrolling/\n");
                    autoScrollToEnd = true;
                } else {
                    // Disabled auto scroll to end
                    caret.setUpdatePolicy(DefaultCaret.UPDATE_WHEN_ON_EDT);
                    notificationTextArea.append("/disabled auto scrolling/\n");
                    autoScrollToEnd = false;
                }
            }
        });

        // Adding the two text areas to split pane with appropriate layout.
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(notificationScrollPane, BorderLayout.CENTER);
        panel.add(autoScrollToEndCheck, BorderLayout.NORTH);

        // Vertical split with the shell on top and the log, under its check box, below. The
        // divider starts 480 pixels from the top.
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, interactionScrollPane, panel);
        splitPane.setDividerLocation(480);
        getContentPane().add(splitPane);

        // Pack, size, and show.
        pack();
        // A fixed size replaces the packed size. Centring is done afterwards so it uses the final
        // size.
        setSize(new Dimension(1020, 780));

        setLocationRelativeTo(null);
        setVisible(true);

        // Keep the scroll panes from reacting to the up and down keys
        InputMap actionMap = (InputMap) UIManager.getDefaults().get("ScrollPane.ancestorInputMap");
        // The scroll pane ancestor input map comes from the shared look-and-feel defaults. Binding
        // UP and DOWN to empty actions stops scroll panes from scrolling on those keys, leaving
        // the keys to history browsing.
        actionMap.put(KeyStroke.getKeyStroke("DOWN"), new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(final ActionEvent e) {
            }
        });
        actionMap.put(KeyStroke.getKeyStroke("UP"), new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(final ActionEvent e) {
            }
        });

    }

    /**
     * Fill the device list from a device list response.
     *
     * @param logInfo the log info
     */
    protected void parseDevices(final String logInfo) {
        // Splitting on "device" drops the text before the first occurrence; each remaining
        // fragment is expected to describe one device. Example: a fragment "... id:" + 24
        // characters S + "... label=SWITCH, id=..." yields "S : SWITCH", because the label ends
        // two characters before "id=", dropping ", ". Each fragment must contain "id:" followed by
        // 24 characters and "label=" before the first "id="; otherwise substring throws. With no
        // fragments deviceIDs keeps its old contents.
        String[] split = logInfo.split("device");
        final String[] fragments = Arrays.copyOfRange(split, 1, split.length);
        if (fragments.length > 0) {
            // A fresh list replaces the old one, with "CENTRAL_DEVICE" always as the first chooser
            // entry. That entry has no delimiter, so getSgtin returns it unchanged.
            deviceIDs = new ArrayList<String>();
            deviceIDs.add("CENTRAL_DEVICE");
            for (String fragment : fragments) {
                int nextId = fragment.indexOf("id:");
                final String serNo = fragment.substring(nextId + 3,
                        nextId + 3 + 24);

                final int nextTypeLabel = fragment.indexOf("label=");
                final int nextTypeId = fragment.indexOf("id=");
                final String typeLabel = fragment.substring(nextTypeLabel + 6,
                        nextTypeId - 2);

                deviceIDs.add(serNo + EventBusCommandShell.TYPE_DELIMITER
                        + typeLabel);
            }
        }
    }

    /**
     * One handler instance per consumer keeps one log writer for all messages. Each body is
     * decoded twice: first into a BaseNotificationDTO only to learn its notification type, then
     * into the type-specific DTO that this type supplies, which the writer formats. Text
     * containing "RESPONSE_DEVICE_LIST" also refreshes deviceIDs, which is how "ldev" results
     * reach the device choosers.
     */
    private Handler<Message<JsonObject>> getNotificationHandler() {
        return new Handler<Message<JsonObject>>() {

            BackendNotificationLogWriter logWriter = new BackendNotificationLogWriter(true);

            @Override
            public void handle(final Message<JsonObject> message) {
                INotificationDTO notificationDTO = new BaseNotificationDTO();
                notificationDTO.init(message.body());
                notificationDTO = notificationDTO.getNotificationType().getNotificationDTO();
                notificationDTO.init(message.body());
                final String logInfo = logWriter.getText(notificationDTO);
                notificationTextArea.append(logInfo + NEWLINE);
                if (logInfo.contains("RESPONSE_DEVICE_LIST")) {
                    parseDevices(logInfo);
                }
                // With auto scroll on, the caret is also moved to the end explicitly after each
                // append.
                if (autoScrollToEnd) {
                    notificationTextArea.setCaretPosition(notificationTextArea.getText().length());
                }
            }
        };
    }

    /**
     * Binds Up and Down to "none" in the given map so the text area ignores them; their key
     * releases still reach InteractionTextAreaKeyListener.
     */
    private void disableKeysUpDown(final InputMap inputMap) {
        // (Disable)
        String[] keys = new String[]{"UP", "DOWN"};

        for (String key : keys) {
            inputMap.put(KeyStroke.getKeyStroke(key), "none");
        }
    }

    /**
     * Called at setup, and again by handleLeft/handleRight whenever the caret reaches the prompt
     * or the end of the text. enableKeysLeftRight undoes it.
     */
    private void disableKeysLeftRight(final InputMap inputMap) {
        // (Disable)
        String[] keys = new String[]{"LEFT", "RIGHT"};

        for (String key : keys) {
            inputMap.put(KeyStroke.getKeyStroke(key), "none");
        }
    }

    /**
     * Leaves Tab to the key listener, which turns it into command completion.
     */
    private void disableTab(final InputMap inputMap) {
        // (Disable)
        inputMap.put(KeyStroke.getKeyStroke("TAB"), "none");
    }

    /**
     * Registers every opcode, in groups. The order is a contract with setupCommandsHelp, because
     * setupCommandsWithHelp pairs the two lists by index. It is also the order in which Tab cycles
     * through candidates.
     */
    private ArrayList<String> setupCommands() {
        commands = new ArrayList<String>();
        // Control commands
        commands.add(COMMAND_LIST_ACCESS_POINTS);
        commands.add(COMMAND_SET_ACCESS_POINT);
        commands.add(COMMAND_LIST_DEVICES);
        commands.add(COMMAND_DELETE_DEVICE);
        commands.add(COMMAND_INCLUDE_SINGLE_DEVICE_WITH_GIVEN_KEY);
        commands.add(COMMAND_INCLUDE_SINGLE_DEVICE);
        commands.add(COMMAND_INCLUDE_ALL_DEVICES);
        commands.add(COMMAND_STOP_INCLUSION);
        commands.add(COMMAND_CREATE_LINK);
        commands.add(COMMAND_REMOVE_LINK);
        commands.add(COMMAND_CREATE_LINK_WITH_CENTRAL);
        commands.add(COMMAND_REMOVE_LINK_WITH_CENTRAL);
        commands.add(COMMAND_LIST_LINKS);

        // Operation commands
        commands.add(COMMAND_SET_STATE);
        commands.add(COMMAND_SET_STATE_WITH_DEVIANT_ADDRESS);
        commands.add(COMMAND_GET_STATE);
        commands.add(COMMAND_REQUEST_STATE);

        // Service command
        commands.add(COMMAND_REQUEST_SERVICE_STATE);

        // Setup and Configuration commands
        commands.add(COMMAND_SET_CONFIGURATION);
        commands.add(COMMAND_GET_CONFIGURATION);
        commands.add(COMMAND_REQUEST_CONFIGURATION);
        commands.add(COMMAND_RESTORE_DEVICE_CONFIGURATION);
        commands.add(COMMAND_CLONE_DEVICE_CONFIGURATION);

        // Inspection commands
        commands.add(COMMAND_REQUEST_LINKS);
        commands.add(COMMAND_SET_LINK_CONFIGURATION);
        commands.add(COMMAND_GET_LINK_CONFIGURATION);
        commands.add(COMMAND_REQUEST_LINK_CONFIGURATION);

        // Firmware update commands
        commands.add(COMMAND_LIVE_UPDATE_DEVICE);
        commands.add(COMMAND_UPDATE_DEVICE);
        commands.add(COMMAND_UPDATE_DEVICE_FORCED);
        commands.add(COMMAND_CANCEL_PENDING_UPDATE_DEVICE);
        commands.add(COMMAND_UPDATE_CHECK_DEVICE_TYPE);

        // Copro commands
        commands.add(COMMAND_RESET_ACCESS_POINT_COPRO);
        commands.add(COMMAND_GET_ACCESS_POINT_DEFAULT_IP);
        commands.add(COMMAND_READD_ACCESS_POINT_LINK_PARTNER);

        // AP Management commands
        commands.add(COMMAND_UPDATE_ACCESS_POINT);
        commands.add(COMMAND_LOAD_FIRMWARE);
        commands.add(COMMAND_REQUEST_ROUTING_TABLE);
        commands.add(COMMAND_CREATE_GROUP_LINK);
        commands.add(COMMAND_EXCHANGE_ACCESS_POINT);
        commands.add(COMMAND_LOAD_ACCESS_POINT);
        commands.add(COMMAND_ADD_ACCESS_POINT_BLACKLIST);
        commands.add(COMMAND_REMOVE_ACCESS_POINT_BLACKLIST);

        // Test commands
        commands.add(COMMAND_REBOOT_DEVICE);
        commands.add(COMMAND_SEND_UNCONDITIONALSWITCH);
        commands.add(COMMAND_SEND_VIRTUAL_REMOTE_UNCONDITIONALSWITCH);
        commands.add(COMMAND_SEND_OEM_CONTAINER);
        commands.add(COMMAND_EXECUTE_TEST_STEP);
        commands.add(COMMAND_SET_TEST_STATE);
        commands.add(COMMAND_GET_TEST_STATE);

        // EMC
        commands.add(COMMAND_EXECUTE_EMC_COMMAND);
        commands.add(COMMAND_SEND_EMC_DATA);

        // Debug / simulation commands
        commands.add(COMMAND_SEND_SIMULATED_BACKBONE_FRAME);
        commands.add(COMMAND_SEND_ENCRYPTED_SIMULATED_BACKBONE_FRAME);
        commands.add(COMMAND_SEND_SIMULATED_OUTGOING_BACKBONE_FRAME);
        commands.add(COMMAND_GET_ROUTING_INFORMATION);
        commands.add(COMMAND_EVENT);

        return commands;
    }

    /**
     * Help suffixes, one per opcode, at the same index as in setupCommands. The leading spaces or
     * tab pad each suffix so the combined help lines roughly line up. Adding an opcode without a
     * matching entry here makes setupCommandsWithHelp run past the end of this list.
     */
    private ArrayList<String> setupCommandsHelp() {
        ArrayList<String> commandsHelp = new ArrayList<String>();
        // Control commands help
        commandsHelp.add("              - List all Access Points");
        commandsHelp.add("               - Set Access Point [SGTIN]");
        commandsHelp.add("             - List All Devices ");
        commandsHelp.add("              - Delete Device [DEVICE_SGTIN] [force]");
        commandsHelp.add("              - Start Inclusion Mode [DEVICE_SGTIN]");
        commandsHelp.add("        - Start Inclusion Mode [DEVICE_SGTIN or QR_CODE]");
        commandsHelp.add("           - Start Inclusion Mode for all devices");
        commandsHelp.add("             - Stop Inclusion mode");
        commandsHelp.add("             - Create Link");
        commandsHelp.add("           - Remove Link");
        commandsHelp.add("            - Create Link to central device");
        commandsHelp.add("          - Remove Link to central device");
        commandsHelp.add("            - List Device Channel Links");

        // Operation commands help
        commandsHelp.add("           - Set Value");
        commandsHelp.add("    - Set Value with a deviant radio address");
        commandsHelp.add("           - Get Value");
        commandsHelp.add("           - Ask Value");

        // Service command help
        commandsHelp.add("       - Request the service parameter");

        // Setup and Configuration commands help
        commandsHelp.add("          - Set Config");
        commandsHelp.add("          - Get Config");
        commandsHelp.add("          - Ask Config from device");
        commandsHelp.add("       - Restore Device configuration");
        commandsHelp.add("         - Clone Device configuration");

        // Inspection commands help
        commandsHelp.add("          - Ask Device Channel Links");
        commandsHelp.add("      - Set Link Config");
        commandsHelp.add("      - Get Link Config");
        commandsHelp.add("      - Ask Link Config from device");

        // Firmware update commands help
        commandsHelp.add("       - Perform live firmware update");
        commandsHelp.add("           - Perform firmware update");
        commandsHelp.add("     - Perform forced firmware update with external update server");
        commandsHelp.add("    - Cancel a pending firmware update");
        commandsHelp.add("        - Check firmware update state for device type");

        // Copro commands help
        commandsHelp.add("     - Perform factory reset of AccessPoint coprocessor.");
        commandsHelp.add("     - Get the default IP of AccessPoint coprocessor.");
        commandsHelp.add(" - Readd all link partner to the AccessPoint coprocessor.");

        // AP Management commands help
        commandsHelp.add("\t - perform AccessPoint update");
        commandsHelp.add("\t - Load the firmware of a specific device type if available");
        commandsHelp.add("\t - Request the routing table");
        commandsHelp.add("\t - Create several links between multple devices");
        commandsHelp.add("       - Exchange one Access Point [SGTIN] with another");
        commandsHelp.add("           - Load one Access Point from the persistence (and platform if present)");
        commandsHelp.add("        - Add the Access Point to the blacklist");
        commandsHelp.add("      - Remove Access Point from the blacklist");

        // Test commands
        commandsHelp.add("           - Reboot a device, if it supports it");
        commandsHelp.add("              - Send a unconditional switch to a device, from the given sender channel index");
        commandsHelp.add("              - Send a unconditional switch to a devices, from the given virtual remote control channel");
        commandsHelp.add("              - Send an OEM container frame to the device with the given data");
        commandsHelp.add("         - Send an execute test step frame to the device with the given data");
        commandsHelp.add("     - Set the test state to the device with the given value");
        commandsHelp.add("     - Get the test state to the device");

        // EMC
        commandsHelp.add("              - Send an EMC command frame to the device with the given data");
        commandsHelp.add("          - Send an EMC data frame to the device with the given data");

        // Debug / simulation commands help
        commandsHelp.add("              - Send a simulated backbone frame to the UDP queue");
        commandsHelp.add("             - Send an encrypted simulated backbone application frame to the UDP queue");
        commandsHelp.add("             - Send an outgoing simulated backbone frame to the UDP out queue");
        commandsHelp.add("            - Get the routing information of the adapter or the route manager");
        commandsHelp.add("            - Send a message to the eventbus");

        return commandsHelp;
    }

    /**
     * Pairs commands.get(i) with help.get(i), so "lap" and its padded suffix become one printed
     * line. The help list must be at least as long as commands.
     */
    private ArrayList<String> setupCommandsWithHelp() {
        commandList = new ArrayList<String>();
        setupCommands();
        ArrayList<String> help = setupCommandsHelp();

        for (int i = 0; i < commands.size(); i++) {
            commandList.add(commands.get(i) + help.get(i));

        }
        return commandList;
    }

    /**
     * Reads from four characters past the last "CS:>" to the end, so "CS:>ap X\n" gives "ap X\n".
     * Tokens are split on single spaces: "ap  X" yields ["ap", "", "X"], and getValueOne then
     * returns "". A cancelled dialog returns straight out of this method, and handleEnter still
     * appends the next prompt.
     */
    private void parseAndExecuteCommand() {
        final int startPos = interactionTextArea.getText().lastIndexOf("CS:>") + 4;
        final String text = interactionTextArea.getText().substring(startPos);
        parameters = text.split(" ");
        if (parameters.length > 0) {
            // When Enter's key-typed event arrives, the Enter binding has already inserted a
            // newline at the end of the text. The last token therefore carries a "\n", which is
            // stripped here; the history text keeps it.
            parameters[parameters.length - 1] = parameters[parameters.length - 1].replace("\n", "");
        }
        final String opcode = parameters[0];
        // Every case except the default adds the raw text to usedCommands before anything that can
        // be cancelled. Most device cases then follow one pattern: require accessPointID, require
        // a non-empty deviceIDs, pick devices and channels in dialogs (a cancel returns null and
        // aborts), log, and call the API with a fresh request ID. Channel numbers go through
        // Integer.parseInt, so non-numeric input throws NumberFormatException before the request
        // is sent, and handleEnter logs it.
        switch (opcode) {
            case COMMAND_LIST_ACCESS_POINTS:
                usedCommands.add(text);
                // Needs no access point; only a request-sent line is logged here.
                lowLevelAPI.getAllAccessPoints(EventBusLowLevelAPI.nextRequestID());
                notificationTextArea.append("Requested list of access points." + NEWLINE);
                break;
            case COMMAND_SET_ACCESS_POINT:
                final String value = getValueOne();
                usedCommands.add(text);
                // The SGTIN must be at least 24 characters. Longer values are stored unchanged; no
                // QR parsing is done here.
                if ((value == null) || (value.length() < 24)) {
                    notificationTextArea.append("Please pass parameter [SGTIN]" + NEWLINE);
                } else {
                    accessPointID = value;
                    notificationTextArea.append(
                            "Set Access Point to " + value + NEWLINE);
                }
                break;
            case COMMAND_INCLUDE_SINGLE_DEVICE_WITH_GIVEN_KEY:

                String deviceId = getValueOne();
                usedCommands.add(text);
                boolean qrCode = false;
                if (accessPointID != null) {
                    if ((deviceId == null) || (deviceId.length() < 24)) {
                        notificationTextArea.append("Please pass parameter [DEVICE_SGTIN]" + NEWLINE);
                    } else {

                        // Try parsing QR-Code (length > 24)
                        EventBusLowLevelAPI.NumberSystem inputMethod = null;
                        String key = null;
                        // An argument longer than 24 characters is tried as a QR code. On a match,
                        // the SGTIN and key come from the pattern's groups and the number system
                        // is fixed to HEX, so the number-system and key dialogs below are skipped.
                        // A long argument that does not match is passed on unchanged as the device
                        // ID.
                        if (deviceId.length() > 24) {
                            final Matcher matcher = this.PATTERN.matcher(getValueOne());
                            if (matcher.find()) {
                                qrCode = true;
                                deviceId = matcher.group(1);
                                key = matcher.group(2);
                                inputMethod = EventBusLowLevelAPI.NumberSystem.HEX;
                            }
                        }

                        final EventBusLowLevelAPI.KeyType[] chooseKeyType = EventBusLowLevelAPI.KeyType.values();
                        final EventBusLowLevelAPI.NumberSystem[] chooseNumberSystem = EventBusLowLevelAPI.NumberSystem.values();
                        // The default device-local key is used unless a non-DEFAULT key type is
                        // chosen. The key-type dialog preselects the first KeyType value, and
                        // cancelling it aborts the command.
                        byte[] inclusionKey = EventBusLowLevelAPI.DEFAULT_DEVICE_LOCAL_KEY;
                        final EventBusLowLevelAPI.KeyType typeOfInclusionKey = (EventBusLowLevelAPI.KeyType) JOptionPane.showInputDialog(this, "Value", "Which type of Inclusion Key?",
                                JOptionPane.QUESTION_MESSAGE, null, chooseKeyType, chooseKeyType[0]);

                        if (typeOfInclusionKey == null) {
                            return;
                        }

                        // For any key type other than DEFAULT, the key comes from the QR code or,
                        // without one, from two dialogs: number system, then key text. HEX keys
                        // are converted with ByteArrayUtils.getBytes and BASE32 keys with
                        // convertKeyStringToBytes; any other number system leaves the default key
                        // in place. Choosing DEFAULT ignores a key read from a QR code.
                        if (typeOfInclusionKey != EventBusLowLevelAPI.KeyType.DEFAULT) {
                            if (!qrCode) {
                                inputMethod = (EventBusLowLevelAPI.NumberSystem) JOptionPane.showInputDialog(this, "Value", "Which Value?",
                                        JOptionPane.QUESTION_MESSAGE, null, chooseNumberSystem, chooseNumberSystem[0]);

                                if (inputMethod == null) {
                                    return;
                                }

                                key = (String) JOptionPane.showInputDialog(this, "Enter Device Key",
                                        "Enter Device Key", JOptionPane.PLAIN_MESSAGE,
                                        null, null, "");

                                if (key == null) {
                                    return;
                                }

                            }

                            switch (inputMethod) {

                                // Support HexMode
                                case HEX:
                                    inclusionKey = ByteArrayUtils.getBytes(key);
                                    break;

                                // Allow Base32 format
                                case BASE32:
                                    inclusionKey = ByteArrayUtils.convertKeyStringToBytes(key);
                                    break;

                                default:
                                    break;
                            }
                        }

                        lowLevelAPI.enableInclusionMode(accessPointID, deviceId, EventBusLowLevelAPI.nextRequestID(),
                                inclusionKey, typeOfInclusionKey);
                        notificationTextArea.append(
                                "Started InclusionMode for Access Point " + accessPointID + NEWLINE);
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Applies the same argument checks as "inc", but a matched QR code supplies only the
            // SGTIN. Its key is discarded, and the request carries a null key with the MASTERKEY
            // type, so no key dialogs open.
            case COMMAND_INCLUDE_SINGLE_DEVICE:
                String deviceId1 = getValueOne();
                usedCommands.add(text);
                if (accessPointID != null) {
                    if ((deviceId1 == null) || (deviceId1.length() < 24)) {
                        notificationTextArea.append("Please pass parameter [DEVICE_SGTIN]" + NEWLINE);
                    } else {

                        // Try parsing QR-Code (length > 24)
                        if (deviceId1.length() > 24) {
                            final Matcher matcher = this.PATTERN.matcher(getValueOne());
                            if (matcher.find()) {
                                deviceId1 = matcher.group(1);
                            }
                        }

                        final EventBusLowLevelAPI.KeyType typeOfInclusionKey = EventBusLowLevelAPI.KeyType.MASTERKEY;

                        lowLevelAPI.enableInclusionMode(accessPointID, deviceId1, EventBusLowLevelAPI.nextRequestID(),
                                null, typeOfInclusionKey);
                        notificationTextArea.append(
                                "Started InclusionMode for Access Point " + accessPointID + NEWLINE);
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Needs only the access point; the request carries no device.
            case COMMAND_STOP_INCLUSION:
                usedCommands.add(text);
                if (accessPointID != null) {
                    lowLevelAPI.stopInclusionMode(accessPointID, EventBusLowLevelAPI.nextRequestID());
                    notificationTextArea.append(
                            "Stopped InclusionMode for Access Point " + accessPointID + NEWLINE);
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Case-sensitive, so "quit" or "exit" in lower case fall through to the help listing.
            // System.exit ends the whole JVM, including the Vert.x instance.
            case "Quit":
            case "Exit":
                usedCommands.add(text);
                System.exit(0);
                break;
            // The reply is asynchronous. deviceIDs fills only when the notification handler sees
            // the device-list response, so device commands typed before that still report "No
            // devices".
            case COMMAND_LIST_DEVICES:
                usedCommands.add(text);
                if (accessPointID != null) {
                    lowLevelAPI.getAllDevices(accessPointID, EventBusLowLevelAPI.nextRequestID());
                    notificationTextArea.append(
                            "Fetching all devices for Access Point " + accessPointID + NEWLINE);
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            case COMMAND_GET_STATE:
                usedCommands.add(text);
                if (accessPointID != null) {
                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList(GET_VALUE);
                        if (deviceSGTIN == null) {
                            return;
                        }

                        String channelIndex = (String) JOptionPane.showInputDialog(this, DEVICE_CHANNEL,
                                GET_VALUE, JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (channelIndex == null) {
                            return;
                        }

                        // The channel is parsed while building the log message, so a bad number
                        // aborts before getValue is called.
                        notificationTextArea.append("Getting values for channel "
                                + Integer.parseInt(channelIndex) + " of device with SGTIN " + deviceSGTIN + NEWLINE);
                        lowLevelAPI.getValue(accessPointID, deviceSGTIN,
                                Integer.parseInt(channelIndex), EventBusLowLevelAPI.nextRequestID());
                    }

                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Same flow as "valget" but calls askValue instead of getValue; the log text is
            // identical for both.
            case COMMAND_REQUEST_STATE:

                usedCommands.add(text);
                if (accessPointID != null) {
                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList(ASK_VALUE);
                        if (deviceSGTIN == null) {
                            return;
                        }

                        String channelIndex = (String) JOptionPane.showInputDialog(this, DEVICE_CHANNEL,
                                ASK_VALUE, JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (channelIndex == null) {
                            return;
                        }
                        notificationTextArea.append("Getting values for channel "
                                + Integer.parseInt(channelIndex) + " of device with SGTIN " + deviceSGTIN + NEWLINE);
                        lowLevelAPI.askValue(accessPointID, deviceSGTIN,
                                Integer.parseInt(channelIndex), EventBusLowLevelAPI.nextRequestID());
                    }

                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Both opcodes share the device, channel and parameter dialogs; getParametersFromInput
            // returns null on any cancel, which aborts. Only the deviant variant then asks for an
            // address, prefilled with a fixed default, and passes it to the six-argument setValue.
            case COMMAND_SET_STATE:
            case COMMAND_SET_STATE_WITH_DEVIANT_ADDRESS:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList(SET_VALUE);
                        if (deviceSGTIN == null) {
                            return;
                        }

                        String channelIndex = (String) JOptionPane.showInputDialog(this, DEVICE_CHANNEL,
                                SET_VALUE, JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (channelIndex == null) {
                            return;
                        }
                        Map<String, Object> parameterValue = getParametersFromInput();
                        if (parameterValue == null) {
                            return;
                        }

                        if (opcode.equals(COMMAND_SET_STATE)) {
                            notificationTextArea.append("Setting value for channel "
                                    + Integer.parseInt(channelIndex) + " of device with SGTIN "
                                    + deviceSGTIN + " to value/s " + parameterValue + NEWLINE);
                            lowLevelAPI.setValue(accessPointID, deviceSGTIN,
                                    Integer.parseInt(channelIndex), parameterValue, EventBusLowLevelAPI.nextRequestID());
                        } else {
                            String deviantAddress = (String) JOptionPane.showInputDialog(this, DEVIANT_ADDRESS,
                                    SET_VALUE, JOptionPane.PLAIN_MESSAGE, null, null, "F00005");

                            notificationTextArea.append("Setting value for channel "
                                    + Integer.parseInt(channelIndex) + " of device with SGTIN "
                                    + deviceSGTIN + " with address " + deviantAddress + " to value/s " + parameterValue + NEWLINE);
                            lowLevelAPI.setValue(accessPointID, deviceSGTIN,
                                    Integer.parseInt(channelIndex), parameterValue,
                                    EventBusLowLevelAPI.nextRequestID(), deviantAddress);
                        }
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Selects a device only; no channel is asked for.
            case COMMAND_REQUEST_SERVICE_STATE:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList(SET_VALUE);
                        if (deviceSGTIN == null) {
                            return;
                        }

                        notificationTextArea.append("Request statistic for device with SGTIN " + deviceSGTIN + NEWLINE);
                        lowLevelAPI.askServiceParameter(accessPointID, deviceSGTIN, EventBusLowLevelAPI.nextRequestID());
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // A device-only request, like "serviceask", that calls askRoutingTable.
            case COMMAND_REQUEST_ROUTING_TABLE:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList("Request routing table");
                        if (deviceSGTIN == null) {
                            return;
                        }

                        notificationTextArea.append("Request routing tabble for device with SGTIN " + deviceSGTIN + NEWLINE);
                        lowLevelAPI.askRoutingTable(accessPointID, deviceSGTIN, EventBusLowLevelAPI.nextRequestID());
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // With no argument, the device is chosen from a drop-down that also asks about force
            // mode. An argument shorter than 24 characters is rejected. A longer one is treated as
            // an SGTIN, or as a QR code when over 24 characters, in which case the SGTIN group
            // replaces it.
            case COMMAND_DELETE_DEVICE:
                usedCommands.add(text);
                final String valueOne = getValueOne();
                if (accessPointID != null) {
                    if (valueOne == null) {
                        if (deviceIDs.isEmpty()) {
                            notificationTextArea.append("There are no devices to delete! You may call 'ldev' first." + NEWLINE);
                        } else {
                            deleteDeviceDropDown();
                        }
                    } else if (valueOne.length() < 24) {
                        notificationTextArea.append("Please pass parameter [DEVICE_SGTIN]" + NEWLINE);
                    } else {

                        // Try parsing QR-Code (length > 24)
                        String deviceId2 = valueOne;
                        if (valueOne.length() > 24) {
                            final Matcher matcher = this.PATTERN.matcher(getValueOne());
                            if (matcher.find()) {
                                boolean qrCodeParsed = true;
                                deviceId2 = matcher.group(1);
                            }
                        }
                        notificationTextArea.append("Deleting device with SGTIN " + deviceId2 + NEWLINE);
                        DeviceDeleteMode mode = DeviceDeleteMode.Normal;

                        // A third token "force", in any letter case, selects Force mode. Without a
                        // third token the mode stays Normal.
                        if (parameters.length > 2) {
                            if (parameters[2].equalsIgnoreCase("Force")) {
                                mode = DeviceDeleteMode.Force;
                            } else {
                                notificationTextArea.append("Wrong arguments" + NEWLINE);
                            }
                        }
                        lowLevelAPI.deleteDevice(this.accessPointID, deviceId2, mode, EventBusLowLevelAPI.nextRequestID());
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Opens two choosers, the second labelled "Second Device SGTIN", then asks for the
            // first device's channel and the partner's channel. Channels are parsed inside the
            // createLink call, after the log line has been written.
            case COMMAND_CREATE_LINK:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList(CREATE_LINK);
                        if (deviceSGTIN == null) {
                            return;
                        }
                        final String secondDeviceSGTIN = chooseDeviceFromList(CREATE_LINK, true);
                        if (secondDeviceSGTIN == null) {
                            return;
                        }
                        String channelIndex = (String) JOptionPane.showInputDialog(this, FIRST_DEVICE_CHANNEL,
                                CREATE_LINK, JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (channelIndex == null) {
                            return;
                        }

                        String secondChannelIndex = (String) JOptionPane.showInputDialog(this, LINK_PARTNER_CHANNEL,
                                CREATE_LINK, JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (secondChannelIndex == null) {
                            return;
                        }

                        notificationTextArea.append(CREATING_LINK_BETWEEN_DEVICE_WITH_SGTIN + deviceSGTIN + CHANNEL
                                + channelIndex + AND_LINK_PARTNER_WITH_SGTIN + secondDeviceSGTIN + CHANNEL + secondChannelIndex + NEWLINE);
                        lowLevelAPI.createLink(accessPointID, deviceSGTIN, secondDeviceSGTIN,
                                Integer.parseInt(channelIndex), Integer.parseInt(secondChannelIndex),
                                EventBusLowLevelAPI.nextRequestID());
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            case COMMAND_CREATE_GROUP_LINK:
                usedCommands.add(text);
                if (accessPointID != null) {
                    // The chooser array is the device list plus a final "no more" entry, which
                    // serves as the stop choice in the selection loop.
                    final String finishedString = "no more";
                    final String[] devices = new String[deviceIDs.size() + 1];
                    deviceIDs.toArray(new String[deviceIDs.size()]);
                    for (int index = 0; index < deviceIDs.size(); index++) {
                        devices[index] = deviceIDs.get(index);
                    }

                    devices[deviceIDs.size()] = finishedString;

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        ArrayList<String> groupDevices = new ArrayList<String>();

                        boolean finished = false;
                        // Each pass opens a chooser. Picking "no more" ends the loop; cancelling
                        // returns without any request; every other pick is appended, duplicates
                        // included.
                        while (!finished) {
                            String deviceSGTIN1 = (String) JOptionPane.showInputDialog(
                                    this, "Group Device SGTIN", CREATE_GROUP_LINK,
                                    JOptionPane.PLAIN_MESSAGE, null, devices, BLANK);

                            deviceSGTIN1 = getSgtin(deviceSGTIN1);

                            if (deviceSGTIN1 == null) {
                                return;
                            } else if (deviceSGTIN1.equals(finishedString)) {
                                finished = true;
                                continue;
                            }
                            groupDevices.add(deviceSGTIN1);
                        }

                        // Fewer than two picked entries aborts silently, because no pair of
                        // distinct devices exists.
                        if (groupDevices.size() < 2) {
                            return;
                        }

                        String sourceChannelIndex = (String) JOptionPane.showInputDialog(this, "Source Device Channel",
                                CREATE_GROUP_LINK, JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (sourceChannelIndex == null) {
                            return;
                        }

                        String targetChannelIndex = (String) JOptionPane.showInputDialog(this, "Target Partner Channel",
                                CREATE_GROUP_LINK, JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (targetChannelIndex == null) {
                            return;
                        }

                        // Optional link configuration as JSON text. Cancelling this dialog skips
                        // the configuration step; any returned text is parsed into a JsonObject.
                        final String valueValset = (String) JOptionPane.showInputDialog(this, "Json", "Set Value",
                                JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        JsonObject jsonValues = null;

                        if (valueValset != null) {
                            jsonValues = new JsonObject(valueValset.toString());
                        }

                        final int sourceIndex = Integer.parseInt(sourceChannelIndex);
                        final int targetIndex = Integer.parseInt(targetChannelIndex);

                        // Creates one link for every ordered pair of distinct entries, all using
                        // the same source and target channels. For example, 3 devices give 3 × 2 =
                        // 6 createLink calls. Pairs of equal entries, from a device picked twice,
                        // are skipped.
                        for (String sourceSGTIN : groupDevices) {
                            for (String targetSGTIN : groupDevices) {
                                if (!sourceSGTIN.equals(targetSGTIN)) {
                                    notificationTextArea.append(CREATING_LINK_BETWEEN_DEVICE_WITH_SGTIN + sourceSGTIN + CHANNEL
                                            + sourceChannelIndex + AND_LINK_PARTNER_WITH_SGTIN + targetSGTIN + CHANNEL + targetChannelIndex + NEWLINE);
                                    lowLevelAPI.createLink(accessPointID, sourceSGTIN, targetSGTIN,
                                            sourceIndex, targetIndex, EventBusLowLevelAPI.nextRequestID());
                                }
                            }
                        }

                        // For each ordered pair, the configuration is set on the target device's
                        // target channel with the source device as partner, so the roles are
                        // reversed relative to createLink. The JSON object's map is passed as the
                        // parameters.
                        if (jsonValues != null) {
                            for (String sourceSGTIN : groupDevices) {
                                for (String targetSGTIN : groupDevices) {
                                    if (!sourceSGTIN.equals(targetSGTIN)) {

                                        notificationTextArea.append("Setting config for channel "
                                                + targetIndex + " of device with SGTIN " + targetSGTIN + " and channel "
                                                + sourceIndex + " of device with SGTIN " + sourceSGTIN + " to value/s " + jsonValues + NEWLINE);

                                        lowLevelAPI.setLinkConfig(accessPointID, targetSGTIN, targetIndex, sourceSGTIN, sourceIndex, jsonValues.getMap(), EventBusLowLevelAPI.nextRequestID());

                                    }
                                }
                            }
                        }
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Mirrors "link" but calls removeLink.
            case COMMAND_REMOVE_LINK:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList(REMOVE_LINK);
                        if (deviceSGTIN == null) {
                            return;
                        }
                        final String secondDeviceSGTIN = chooseDeviceFromList(REMOVE_LINK, true);
                        if (secondDeviceSGTIN == null) {
                            return;
                        }
                        String channelIndex = (String) JOptionPane.showInputDialog(this, FIRST_DEVICE_CHANNEL,
                                REMOVE_LINK, JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (channelIndex == null) {
                            return;
                        }

                        String secondChannelIndex = (String) JOptionPane.showInputDialog(this, LINK_PARTNER_CHANNEL,
                                REMOVE_LINK, JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (secondChannelIndex == null) {
                            return;
                        }
                        notificationTextArea.append("Removing link between device with SGTIN " + deviceSGTIN + CHANNEL
                                + channelIndex + AND_LINK_PARTNER_WITH_SGTIN + secondDeviceSGTIN + CHANNEL + secondChannelIndex + NEWLINE);
                        lowLevelAPI.removeLink(accessPointID, deviceSGTIN, secondDeviceSGTIN,
                                Integer.parseInt(channelIndex), Integer.parseInt(secondChannelIndex),
                                EventBusLowLevelAPI.nextRequestID());
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Only one device is chosen; the partner is the central device, identified by its
            // channel number alone.
            case COMMAND_CREATE_LINK_WITH_CENTRAL:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList(CREATE_LINK);
                        if (deviceSGTIN == null) {
                            return;
                        }

                        String channelIndex = (String) JOptionPane.showInputDialog(this, FIRST_DEVICE_CHANNEL,
                                CREATE_LINK, JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (channelIndex == null) {
                            return;
                        }

                        String secondChannelIndex = (String) JOptionPane.showInputDialog(this, CENTRAL_DEVICE_CHANNEL,
                                CREATE_LINK, JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (secondChannelIndex == null) {
                            return;
                        }

                        notificationTextArea.append(CREATING_LINK_BETWEEN_DEVICE_WITH_SGTIN + deviceSGTIN + CHANNEL
                                + channelIndex + " and central device channel " + secondChannelIndex + NEWLINE);
                        lowLevelAPI.createCentralDeviceLink(accessPointID, deviceSGTIN,
                                Integer.parseInt(channelIndex), Integer.parseInt(secondChannelIndex),
                                EventBusLowLevelAPI.nextRequestID());
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Mirrors "linkc" but calls removeCentralDeviceLink.
            case COMMAND_REMOVE_LINK_WITH_CENTRAL:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList(REMOVE_LINK);
                        if (deviceSGTIN == null) {
                            return;
                        }

                        String channelIndex = (String) JOptionPane.showInputDialog(this, FIRST_DEVICE_CHANNEL,
                                REMOVE_LINK, JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (channelIndex == null) {
                            return;
                        }

                        String secondChannelIndex = (String) JOptionPane.showInputDialog(this, CENTRAL_DEVICE_CHANNEL,
                                REMOVE_LINK, JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (secondChannelIndex == null) {
                            return;
                        }

                        notificationTextArea.append("Removing link between device with SGTIN " + deviceSGTIN + CHANNEL
                                + channelIndex + " and central device channel " + secondChannelIndex + NEWLINE);
                        lowLevelAPI.removeCentralDeviceLink(accessPointID, deviceSGTIN,
                                Integer.parseInt(channelIndex), Integer.parseInt(secondChannelIndex),
                                EventBusLowLevelAPI.nextRequestID());
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Asks for device and channel, then calls getConfig.
            case COMMAND_GET_CONFIGURATION:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList("Get Config");
                        if (deviceSGTIN == null) {
                            return;
                        }

                        String channelIndex = (String) JOptionPane.showInputDialog(this, DEVICE_CHANNEL,
                                "Get Config", JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (channelIndex == null) {
                            return;
                        }

                        notificationTextArea.append("Getting config for channel " + Integer.parseInt(channelIndex)
                                + " of device with SGTIN " + deviceSGTIN + NEWLINE);
                        lowLevelAPI.getConfig(accessPointID, deviceSGTIN, Integer.parseInt(channelIndex),
                                EventBusLowLevelAPI.nextRequestID());
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;

            // Parameters come from getParametersFromInput. An empty map, from choosing None first,
            // is still sent.
            case COMMAND_SET_CONFIGURATION:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList(SET_CONFIG);
                        if (deviceSGTIN == null) {
                            return;
                        }

                        String channelIndex = (String) JOptionPane.showInputDialog(this, DEVICE_CHANNEL,
                                SET_CONFIG, JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (channelIndex == null) {
                            return;
                        }

                        final Map<String, Object> parameterValue = getParametersFromInput();
                        if (parameterValue == null) {
                            return;
                        }
                        notificationTextArea.append("Setting configuration for channel "
                                + Integer.parseInt(channelIndex) + " of device with SGTIN " + deviceSGTIN + " to value/s "
                                + parameterValue + NEWLINE);
                        lowLevelAPI.setConfig(accessPointID, deviceSGTIN, Integer.parseInt(channelIndex),
                                parameterValue, EventBusLowLevelAPI.nextRequestID());
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Sends askConfig without writing a log line of its own.
            case COMMAND_REQUEST_CONFIGURATION:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList(ASK_CONFIG);
                        if (deviceSGTIN == null) {
                            return;
                        }

                        String channelIndex = (String) JOptionPane.showInputDialog(this, DEVICE_CHANNEL,
                                ASK_CONFIG, JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (channelIndex == null) {
                            return;
                        }

                        lowLevelAPI.askConfig(accessPointID, deviceSGTIN, Integer.parseInt(channelIndex),
                                EventBusLowLevelAPI.nextRequestID());
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Requests the links of one channel of the chosen device; no log line is written.
            case COMMAND_REQUEST_LINKS:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList(ASK_LINKS);
                        if (deviceSGTIN == null) {
                            return;
                        }
                        String channelIndex = (String) JOptionPane.showInputDialog(this, DEVICE_CHANNEL,
                                ASK_LINKS, JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (channelIndex == null) {
                            return;
                        }

                        lowLevelAPI.askLinks(accessPointID, deviceSGTIN,
                                Integer.parseInt(channelIndex), EventBusLowLevelAPI.nextRequestID());
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Dialog order: first device, its channel, second device, its channel, then
            // parameters. The initial "" values are always overwritten or cause a return before
            // use.
            case COMMAND_SET_LINK_CONFIGURATION:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        String deviceSGTIN = "";
                        String channelIndex = "";
                        String secondChannelIndex = "";

                        deviceSGTIN = chooseDeviceFromList(SET_LINK_CONFIG);
                        if (deviceSGTIN == null) {
                            return;
                        }

                        channelIndex = (String) JOptionPane.showInputDialog(this, DEVICE_CHANNEL,
                                SET_LINK_CONFIG, JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (channelIndex == null) {
                            return;
                        }

                        String secondDeviceSGTINForSetLinkConfig = chooseDeviceFromList(SET_LINK_CONFIG, true);
                        if (secondDeviceSGTINForSetLinkConfig == null) {
                            return;
                        }

                        secondChannelIndex = (String) JOptionPane.showInputDialog(this, DEVICE_CHANNEL,
                                SET_LINK_CONFIG, JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (secondChannelIndex == null) {
                            return;
                        }

                        Map<String, Object> parameterValue = getParametersFromInput();
                        if (parameterValue == null) {
                            return;
                        }
                        notificationTextArea.append("Setting config for channel "
                                + Integer.parseInt(channelIndex) + " of device with SGTIN " + deviceSGTIN + " and channel "
                                + Integer.parseInt(secondChannelIndex) + " of device with SGTIN "
                                + secondDeviceSGTINForSetLinkConfig + " to value/s " + parameterValue + NEWLINE);

                        lowLevelAPI.setLinkConfig(accessPointID, deviceSGTIN,
                                Integer.parseInt(channelIndex), secondDeviceSGTINForSetLinkConfig,
                                Integer.parseInt(secondChannelIndex), parameterValue,
                                EventBusLowLevelAPI.nextRequestID());
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Uses the same four dialogs as "linkconfset", without parameters, and calls
            // getLinkConfig.
            case COMMAND_GET_LINK_CONFIGURATION:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        String deviceSGTIN = "";
                        String channelIndex = "";
                        String secondDeviceSGTIN = "";
                        String secondChannelIndex = "";

                        deviceSGTIN = chooseDeviceFromList(GET_LINK_CONFIG);
                        if (deviceSGTIN == null) {
                            return;
                        }

                        channelIndex = (String) JOptionPane.showInputDialog(this, DEVICE_CHANNEL,
                                GET_LINK_CONFIG, JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (channelIndex == null) {
                            return;
                        }
                        secondDeviceSGTIN = chooseDeviceFromList(GET_LINK_CONFIG, true);
                        if (secondDeviceSGTIN == null) {
                            return;
                        }

                        secondChannelIndex = (String) JOptionPane.showInputDialog(this, DEVICE_CHANNEL,
                                GET_LINK_CONFIG, JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (secondChannelIndex == null) {
                            return;
                        }

                        lowLevelAPI.getLinkConfig(accessPointID, deviceSGTIN, Integer.parseInt(channelIndex),
                                secondDeviceSGTIN, Integer.parseInt(secondChannelIndex),
                                EventBusLowLevelAPI.nextRequestID());
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Same as "linkconfget" but calls askLinkConfig.
            case COMMAND_REQUEST_LINK_CONFIGURATION:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        String deviceSGTIN = "";
                        String channelIndex = "";
                        String secondDeviceSGTIN = "";
                        String secondChannelIndex = "";
                        deviceSGTIN = chooseDeviceFromList(ASK_LINK_CONFIG);
                        if (deviceSGTIN == null) {
                            return;
                        }

                        channelIndex = (String) JOptionPane.showInputDialog(this, DEVICE_CHANNEL,
                                ASK_LINK_CONFIG, JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (channelIndex == null) {
                            return;
                        }
                        secondDeviceSGTIN = chooseDeviceFromList(ASK_LINK_CONFIG, true);
                        if (secondDeviceSGTIN == null) {
                            return;
                        }

                        secondChannelIndex = (String) JOptionPane.showInputDialog(this, DEVICE_CHANNEL,
                                ASK_LINK_CONFIG, JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (secondChannelIndex == null) {
                            return;
                        }

                        lowLevelAPI.askLinkConfig(accessPointID, deviceSGTIN, Integer.parseInt(channelIndex),
                                secondDeviceSGTIN, Integer.parseInt(secondChannelIndex),
                                EventBusLowLevelAPI.nextRequestID());
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Device-only request that calls liveUpdate.
            case COMMAND_LIVE_UPDATE_DEVICE:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList(UPDATE);
                        if (deviceSGTIN == null) {
                            return;
                        }

                        notificationTextArea.append("start live update for device " + deviceSGTIN);
                        lowLevelAPI.liveUpdate(accessPointID, deviceSGTIN, EventBusLowLevelAPI.nextRequestID());
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Device-only request that calls the three-argument update.
            case COMMAND_UPDATE_DEVICE:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList(UPDATE);
                        if (deviceSGTIN == null) {
                            return;
                        }

                        notificationTextArea.append("start update for device " + deviceSGTIN);
                        lowLevelAPI.update(accessPointID, deviceSGTIN, EventBusLowLevelAPI.nextRequestID());
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // The typed version, in x.y.z form, is parsed by FirmwareVersion and passed in its
            // integer form to the four-argument update overload.
            case COMMAND_UPDATE_DEVICE_FORCED:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList("Force Update");
                        if (deviceSGTIN == null) {
                            return;
                        }

                        final String availableFirmwareVersion = (String) JOptionPane.showInputDialog(this, "AvailableVersion (x.y.z)", UPDATE,
                                JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (availableFirmwareVersion == null) {
                            return;
                        }

                        FirmwareVersion firmwareVersion = new FirmwareVersion(availableFirmwareVersion);

                        notificationTextArea.append("start update for device " + deviceSGTIN + " for version " + firmwareVersion.toString());
                        lowLevelAPI.update(accessPointID, deviceSGTIN, EventBusLowLevelAPI.nextRequestID(), firmwareVersion.getVersionAsInt());
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Device-only request that calls updateCancel.
            case COMMAND_CANCEL_PENDING_UPDATE_DEVICE:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList("Cancel Update");
                        if (deviceSGTIN == null) {
                            return;
                        }

                        notificationTextArea.append("start update for device " + deviceSGTIN);
                        lowLevelAPI.updateCancel(accessPointID, deviceSGTIN, EventBusLowLevelAPI.nextRequestID());
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // This and the next two coprocessor commands need only the access point, with no
            // device list, and log that the request was sent.
            case COMMAND_RESET_ACCESS_POINT_COPRO:
                usedCommands.add(text);
                if (accessPointID != null) {
                    lowLevelAPI.resetAccessPointCoprocessor(accessPointID, EventBusLowLevelAPI.nextRequestID());
                    notificationTextArea.append("Command to reset access point coprocessor has been sent." + NEWLINE);
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            case COMMAND_GET_ACCESS_POINT_DEFAULT_IP:
                usedCommands.add(text);
                if (accessPointID != null) {
                    lowLevelAPI.getDefaultIpAccessPointCoprocessor(accessPointID, EventBusLowLevelAPI.nextRequestID());
                    notificationTextArea.append("Command to get access point coprocessor default IP has been sent." + NEWLINE);
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            case COMMAND_READD_ACCESS_POINT_LINK_PARTNER:
                usedCommands.add(text);
                if (accessPointID != null) {
                    lowLevelAPI.readdLinkPartnerAccessPointCoprocessor(accessPointID, EventBusLowLevelAPI.nextRequestID());
                    notificationTextArea.append("Command to readd link partner to access point coprocessor has been sent." + NEWLINE);
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Inclusion for all devices needs only the access point; no SGTIN is involved.
            case COMMAND_INCLUDE_ALL_DEVICES:
                usedCommands.add(text);
                if (accessPointID != null) {
                    lowLevelAPI.enableInclusionModeAllDevices(accessPointID, EventBusLowLevelAPI.nextRequestID());
                    notificationTextArea.append("Started InclusionMode for Access Point " + accessPointID + NEWLINE);
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // The request is sent before the log line. A bad channel number throws while building
            // the call, so neither the request nor the log line happens.
            case COMMAND_RESTORE_DEVICE_CONFIGURATION:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList(RESTORE_DEVICE);
                        if (deviceSGTIN == null) {
                            return;
                        }

                        String channelIndex = (String) JOptionPane.showInputDialog(this, DEVICE_CHANNEL,
                                RESTORE_DEVICE, JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (channelIndex == null) {
                            return;
                        }

                        lowLevelAPI.restoreConfig(accessPointID, deviceSGTIN, Integer.parseInt(channelIndex),
                                EventBusLowLevelAPI.nextRequestID());
                        notificationTextArea.append("Restoring config for channel "
                                + Integer.parseInt(channelIndex) + " of device with SGTIN " + deviceSGTIN + NEWLINE);
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Asks for the source device and channel, then the target device. No channel is asked
            // for the target, and no log line is written.
            case COMMAND_CLONE_DEVICE_CONFIGURATION:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList(CLONE_DEVICE);
                        if (deviceSGTIN == null) {
                            return;
                        }
                        String channelIndex = (String) JOptionPane.showInputDialog(this, DEVICE_CHANNEL,
                                CLONE_DEVICE, JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (channelIndex == null) {
                            return;
                        }

                        final String secondDeviceSGTIN = chooseDeviceFromList(CLONE_DEVICE, true);
                        if (secondDeviceSGTIN == null) {
                            return;
                        }

                        lowLevelAPI.cloneConfig(accessPointID, deviceSGTIN,
                                Integer.parseInt(channelIndex), secondDeviceSGTIN, EventBusLowLevelAPI.nextRequestID());
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Asks for device and channel, then calls getLinks; no log line is written.
            case COMMAND_LIST_LINKS:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList(LIST_LINKS);
                        if (deviceSGTIN == null) {
                            return;
                        }
                        String channelIndex = (String) JOptionPane.showInputDialog(this, DEVICE_CHANNEL,
                                LIST_LINKS, JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (channelIndex == null) {
                            return;
                        }

                        lowLevelAPI.getLinks(accessPointID, deviceSGTIN,
                                Integer.parseInt(channelIndex), EventBusLowLevelAPI.nextRequestID());
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Updates the currently set access point; no device list is needed.
            case COMMAND_UPDATE_ACCESS_POINT:
                usedCommands.add(text);
                if (accessPointID != null) {
                    lowLevelAPI.updateAP(accessPointID, EventBusLowLevelAPI.nextRequestID());
                    notificationTextArea.append("Command to perform access point update. " + NEWLINE);
                } else {
                    notificationTextArea.append("Please set an Access point first" + NEWLINE);
                }
                break;
            // Both opcodes ask for a device type ID and a prefilled manufacturer code, and need no
            // access point. The two API calls take the numbers in opposite order:
            // loadFirmware(type, manufacturer) versus
            // sendFirmwareUpdateCheckDeviceType(manufacturer, type).
            case COMMAND_LOAD_FIRMWARE:
            case COMMAND_UPDATE_CHECK_DEVICE_TYPE:
                usedCommands.add(text);
                String deviceTypeId = (String) JOptionPane.showInputDialog(this, "Device Type ID",
                        "Load Firmware", JOptionPane.PLAIN_MESSAGE, null, null, BLANK);
                if (deviceTypeId == null) {
                    return;
                }

                String manufactuerCode = (String) JOptionPane.showInputDialog(this, "ManufactuerCode",
                        "Load Firmware", JOptionPane.PLAIN_MESSAGE, null, null, "1");
                if (manufactuerCode == null) {
                    return;
                }
                if (opcode.equals(COMMAND_LOAD_FIRMWARE)) {
                    lowLevelAPI.loadFirmware(Integer.parseInt(deviceTypeId), Integer.parseInt(manufactuerCode));
                } else if (opcode.equals(COMMAND_UPDATE_CHECK_DEVICE_TYPE)) {
                    lowLevelAPI.sendFirmwareUpdateCheckDeviceType(Integer.parseInt(manufactuerCode),
                            Integer.parseInt(deviceTypeId));
                }
                break;
            // Does not use accessPointID. Both the old and the new access point IDs are typed in
            // dialogs, and accessPointID is left unchanged afterwards.
            case COMMAND_EXCHANGE_ACCESS_POINT:
                usedCommands.add(text);
                String apOld = (String) JOptionPane.showInputDialog(this, "Old Access Point", SET_VALUE,
                        JOptionPane.PLAIN_MESSAGE, null, null, BLANK);
                if (apOld == null) {
                    return;
                }
                String apNew = (String) JOptionPane.showInputDialog(this, "New Access Point", SET_VALUE,
                        JOptionPane.PLAIN_MESSAGE, null, null, BLANK);
                if (apNew == null) {
                    return;
                }
                lowLevelAPI.accessPointExchangeInit(apOld, apNew, EventBusLowLevelAPI.nextRequestID());
                notificationTextArea.append("Command to perform access point exchange init. " + NEWLINE);
                break;
            // Loads the access point typed in the dialog, independent of accessPointID.
            case COMMAND_LOAD_ACCESS_POINT:
                usedCommands.add(text);
                String apId = (String) JOptionPane.showInputDialog(this, "Access Point", SET_VALUE,
                        JOptionPane.PLAIN_MESSAGE, null, null, BLANK);
                if (apId == null) {
                    return;
                }
                lowLevelAPI.accessPointLoad(apId, EventBusLowLevelAPI.nextRequestID());
                notificationTextArea.append("Command to perform access point exchange init. " + NEWLINE);
                break;
            // Adding to and removing from the blacklist both act on the currently set access
            // point.
            case COMMAND_ADD_ACCESS_POINT_BLACKLIST:
                usedCommands.add(text);
                if (accessPointID != null) {
                    lowLevelAPI.addAccessPointToBlacklist(accessPointID, EventBusLowLevelAPI.nextRequestID());
                    notificationTextArea.append("Command to perform access point update. " + NEWLINE);
                } else {
                    notificationTextArea.append("Please set an Access point first" + NEWLINE);
                }
                break;
            case COMMAND_REMOVE_ACCESS_POINT_BLACKLIST:
                usedCommands.add(text);
                if (accessPointID != null) {
                    lowLevelAPI.removeAccessPointFromBlacklist(accessPointID, EventBusLowLevelAPI.nextRequestID());
                    notificationTextArea.append("Command to perform access point update. " + NEWLINE);
                } else {
                    notificationTextArea.append("Please set an Access point first" + NEWLINE);
                }
                break;
            // Device-only request that calls rebootDevice.
            case COMMAND_REBOOT_DEVICE:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList("Reboot");
                        if (deviceSGTIN == null) {
                            return;
                        }

                        notificationTextArea.append("Reboot device with SGTIN " + deviceSGTIN + NEWLINE);
                        lowLevelAPI.rebootDevice(accessPointID, deviceSGTIN, EventBusLowLevelAPI.nextRequestID());
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // The channel typed here is the sending channel on the chosen device.
            case COMMAND_SEND_UNCONDITIONALSWITCH:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList(SEND_UNCONDITIONAL_SWITCH);
                        if (deviceSGTIN == null) {
                            return;
                        }

                        String channelIndex = (String) JOptionPane.showInputDialog(this, "Sending Channel",
                                SEND_UNCONDITIONAL_SWITCH, JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (channelIndex == null) {
                            return;
                        }

                        notificationTextArea.append("Send a unconditional switch to the device with SGTIN " + deviceSGTIN + NEWLINE);
                        lowLevelAPI.sendUnconditionalSwitch(accessPointID, deviceSGTIN, Integer.parseInt(channelIndex),
                                EventBusLowLevelAPI.nextRequestID());
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            case COMMAND_SEND_VIRTUAL_REMOTE_UNCONDITIONALSWITCH:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {

                        // Collect devices until the selection is cancelled
                        final ArrayList<String> deviceIds = new ArrayList<String>();
                        // Keeps opening the chooser until it is cancelled, collecting each pick.
                        // Cancelling the first chooser leaves the list empty and aborts. All
                        // collected devices receive a single request with one VRC channel.
                        String deviceSGTIN = chooseDeviceFromList(SEND_UNCONDITIONAL_SWITCH);
                        while (deviceSGTIN != null) {
                            deviceIds.add(deviceSGTIN);
                            deviceSGTIN = chooseDeviceFromList(SEND_UNCONDITIONAL_SWITCH);
                        }

                        if (deviceIds.size() == 0) {
                            return;
                        }

                        String channelIndex = (String) JOptionPane.showInputDialog(this, "Sending / VRC Channel",
                                SEND_UNCONDITIONAL_SWITCH, JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (channelIndex == null) {
                            return;
                        }

                        notificationTextArea.append("Send a unconditional switch to the device with SGTIN " + deviceSGTIN + NEWLINE);
                        lowLevelAPI.sendVirtualRemoteUnconditionalSwitch(accessPointID, Integer.parseInt(channelIndex),
                                EventBusLowLevelAPI.nextRequestID(), deviceIds);
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Hex text is converted to bytes with ByteArrayUtils.getBytes and sent as the
            // container payload. The testStep, emc and emcData cases below follow the same
            // pattern.
            case COMMAND_SEND_OEM_CONTAINER:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList("Send oem container");
                        if (deviceSGTIN == null) {
                            return;
                        }

                        String hexData = (String) JOptionPane.showInputDialog(this, "HEX-data",
                                "oem container", JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (hexData == null) {
                            return;
                        }

                        byte[] oemContainerData = ByteArrayUtils.getBytes(hexData);

                        notificationTextArea.append("Send a oem container to the device with SGTIN " + deviceSGTIN + " with data " + hexData + NEWLINE);
                        lowLevelAPI.sendOemContainerCommand(accessPointID, deviceSGTIN, EventBusLowLevelAPI.nextRequestID(), oemContainerData);
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            case COMMAND_EXECUTE_TEST_STEP:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList("Send execute test step");
                        if (deviceSGTIN == null) {
                            return;
                        }

                        String hexData = (String) JOptionPane.showInputDialog(this, "HEX-data",
                                "Send execute test step", JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (hexData == null) {
                            return;
                        }

                        byte[] testStepData = ByteArrayUtils.getBytes(hexData);

                        notificationTextArea.append("Send a execute test step to the device with SGTIN " + deviceSGTIN + " with data " + hexData + NEWLINE);
                        lowLevelAPI.sendExecuteTestStepCommand(accessPointID, deviceSGTIN, EventBusLowLevelAPI.nextRequestID(), testStepData);
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // The test state is typed as a decimal integer and encoded by
            // ByteArrayUtils.getBytes(value, 1) into a one-byte array; for example, "3" becomes a
            // single byte holding 3.
            case COMMAND_SET_TEST_STATE:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList("Set test state");
                        if (deviceSGTIN == null) {
                            return;
                        }

                        String testState = (String) JOptionPane.showInputDialog(this, "Test state",
                                "Set test state", JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (testState == null) {
                            return;
                        }

                        byte[] testStateData = ByteArrayUtils.getBytes(Integer.parseInt(testState), 1);

                        notificationTextArea.append("Send a set test state to the device with SGTIN " + deviceSGTIN + " with test state " + testState + NEWLINE);
                        lowLevelAPI.sendSetTestStateCommand(accessPointID, deviceSGTIN, EventBusLowLevelAPI.nextRequestID(), testStateData);
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Device-only request with no payload.
            case COMMAND_GET_TEST_STATE:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList("Send request test state");
                        if (deviceSGTIN == null) {
                            return;
                        }

                        notificationTextArea.append("Send request test state to the device with SGTIN " + deviceSGTIN + NEWLINE);
                        lowLevelAPI.sendReqeustTestStateCommand(accessPointID, deviceSGTIN, EventBusLowLevelAPI.nextRequestID());
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Device-only request that calls sendGetRoutingInformationCommand.
            case COMMAND_GET_ROUTING_INFORMATION:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList("Get routing information");
                        if (deviceSGTIN == null) {
                            return;
                        }

                        notificationTextArea.append("Send request test state to the device with SGTIN " + deviceSGTIN + NEWLINE);
                        lowLevelAPI.sendGetRoutingInformationCommand(accessPointID, deviceSGTIN, EventBusLowLevelAPI.nextRequestID());
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Same hex-payload pattern as "oem", sent through sendEmcCommand.
            case COMMAND_EXECUTE_EMC_COMMAND:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList("Send emc command");
                        if (deviceSGTIN == null) {
                            return;
                        }

                        String hexData = (String) JOptionPane.showInputDialog(this, "HEX-data",
                                "Send emc command", JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (hexData == null) {
                            return;
                        }

                        byte[] emcCommandData = ByteArrayUtils.getBytes(hexData);

                        notificationTextArea.append("Send a emc command to the device with SGTIN " + deviceSGTIN + " with data " + hexData + NEWLINE);
                        lowLevelAPI.sendEmcCommand(accessPointID, deviceSGTIN, EventBusLowLevelAPI.nextRequestID(), emcCommandData);
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Same hex-payload pattern, sent through sendEmcData.
            case COMMAND_SEND_EMC_DATA:
                usedCommands.add(text);
                if (accessPointID != null) {

                    if (deviceIDs.isEmpty()) {
                        notificationTextArea.append(NO_DEVICES_CALL_LDEV + NEWLINE);
                    } else {
                        final String deviceSGTIN = chooseDeviceFromList("Send emc data");
                        if (deviceSGTIN == null) {
                            return;
                        }

                        String hexData = (String) JOptionPane.showInputDialog(this, "HEX-data",
                                "Send emc data", JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                        if (hexData == null) {
                            return;
                        }

                        byte[] emcCommandData = ByteArrayUtils.getBytes(hexData);

                        notificationTextArea.append("Send the emc data to the device with SGTIN " + deviceSGTIN + " with data " + hexData + NEWLINE);
                        lowLevelAPI.sendEmcData(accessPointID, deviceSGTIN, EventBusLowLevelAPI.nextRequestID(), emcCommandData);
                    }
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Needs neither an access point nor a device list. The frame bytes converted from hex
            // are passed straight to the API.
            case COMMAND_SEND_SIMULATED_BACKBONE_FRAME:
                usedCommands.add(text);

                String hexData = (String) JOptionPane.showInputDialog(this, "HEX-data",
                        "Send simulated backbone frame", JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                if (hexData == null) {
                    return;
                }

                byte[] frameData = ByteArrayUtils.getBytes(hexData);

                lowLevelAPI.sendSimulatedLanRoutingFrame(frameData);
                break;
            // Six dialogs in order: backbone key (prefilled), source, destination, IP source, IP
            // destination and unencrypted payload, each converted from hex. A length the API
            // rejects raises InvalidParameterLengthException, which is logged instead of
            // propagating.
            case COMMAND_SEND_ENCRYPTED_SIMULATED_BACKBONE_FRAME:
                usedCommands.add(text);

                String backboneKeyString = (String) JOptionPane.showInputDialog(this, "Backbone key",
                        "Send simulated backbone frame", JOptionPane.PLAIN_MESSAGE, null, null, "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");

                if (backboneKeyString == null) {
                    return;
                }

                String sourceString = (String) JOptionPane.showInputDialog(this, "Source",
                        "Send simulated backbone frame", JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                if (sourceString == null) {
                    return;
                }

                String destinationString = (String) JOptionPane.showInputDialog(this, "Destination",
                        "Send simulated backbone frame", JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                if (destinationString == null) {
                    return;
                }

                String ipSourceString = (String) JOptionPane.showInputDialog(this, "IP Source",
                        "Send simulated backbone frame", JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                if (ipSourceString == null) {
                    return;
                }

                String ipDestinationString = (String) JOptionPane.showInputDialog(this, "IP Destination",
                        "Send simulated backbone frame", JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                if (ipDestinationString == null) {
                    return;
                }

                String unencryptedPayloadString = (String) JOptionPane.showInputDialog(this, "Unencrypted payload",
                        "Send simulated backbone frame", JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                if (unencryptedPayloadString == null) {
                    return;
                }

                byte[] backboneKey = ByteArrayUtils.getBytes(backboneKeyString);
                byte[] source = ByteArrayUtils.getBytes(sourceString);
                byte[] destination = ByteArrayUtils.getBytes(destinationString);
                byte[] ipSource = ByteArrayUtils.getBytes(ipSourceString);
                byte[] ipDestination = ByteArrayUtils.getBytes(ipDestinationString);
                byte[] unencryptedPayload = ByteArrayUtils.getBytes(unencryptedPayloadString);

                try {
                    lowLevelAPI.sendSimulatedLanRoutingFrame(backboneKey, source, destination, ipSource, ipDestination, (byte) 0,
                            unencryptedPayload);
                } catch (InvalidParameterLengthException e) {
                    notificationTextArea.append("Could not send simulated frame invalid length of " + e.getMessage() + NEWLINE);
                }
                break;
            // Unlike "sim", this needs the access point, which is passed together with the frame
            // bytes.
            case COMMAND_SEND_SIMULATED_OUTGOING_BACKBONE_FRAME:
                usedCommands.add(text);
                if (accessPointID != null) {
                    String outHexData = (String) JOptionPane.showInputDialog(this, "HEX-data",
                            "Send simulated outgoing backbone frame", JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                    if (outHexData == null) {
                        return;
                    }

                    byte[] outFrameData = ByteArrayUtils.getBytes(outHexData);
                    lowLevelAPI.sendSimulatedOutgoingLanRoutingFrame(accessPointID, outFrameData);
                } else {
                    notificationTextArea.append(PLEASE_ACCESS_POINT + NEWLINE);
                }
                break;
            // Reads the address and the message from two dialogs and sends them point-to-point
            // with eventBus().send, which delivers to one registered consumer. The message text
            // must parse as a JSON object.
            case COMMAND_EVENT:
                usedCommands.add(text);

                String topic = (String) JOptionPane.showInputDialog(this, "EventBus topic",
                        "Send event to the eventbus", JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                final String message = (String) JOptionPane.showInputDialog(this, "EventBus message",
                        "Send event to the eventbus", JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                vertxInstance.eventBus().send(topic, new JsonObject(message));
                break;
            // Any unrecognised opcode, including an empty line, prints the full help list into the
            // transcript and is not added to the history.
            default:
                interactionTextArea.append(NEWLINE);
                for (String command : commandList) {
                    interactionTextArea.append(command + NEWLINE);
                }
        }
    }

    /**
     * Single-device form; the dialog is labelled "Device SGTIN".
     */
    private String chooseDeviceFromList(final String title) {
        return chooseDeviceFromList(title, false);
    }

    /**
     * Offers deviceIDs as a fixed choice list; the second flag only changes the label. The chosen
     * entry is cut back to its SGTIN by getSgtin. A cancelled dialog returns null, which callers
     * treat as cancellation.
     */
    private String chooseDeviceFromList(final String title, final boolean second) {
        final String[] devices = deviceIDs.toArray(new String[deviceIDs.size()]);
        final String message = second ? "Second Device SGTIN" : "Device SGTIN";
        Object selection = JOptionPane.showInputDialog(this, message, title,
                JOptionPane.PLAIN_MESSAGE, null, devices, BLANK);

        // a cancelled dialog yields null
        String deviceSGTIN = selection == null ? null : selection.toString();
        return getSgtin(deviceSGTIN);
    }

    /**
     * Called only when deviceIDs is non-empty, because devices[0] is the preselected entry. The
     * option dialog's return index maps YES (0) to Force and NO (1) to Normal; CANCEL or a closed
     * dialog returns without deleting.
     */
    private void deleteDeviceDropDown() {
        DeviceDeleteMode mode = null;
        final String[] options = new String[]{"YES", "NO", "CANCEL"};
        final String[] devices = deviceIDs.toArray(new String[deviceIDs.size()]);
        String deviceSGTIN = (String) JOptionPane.showInputDialog(this, "SGTIN", "Which device?",
                JOptionPane.QUESTION_MESSAGE, null, devices, devices[0]);

        deviceSGTIN = getSgtin(deviceSGTIN);

        if (deviceSGTIN == null) {
            return;
        }

        final int intMode = JOptionPane.showOptionDialog(this, "Enable Force Mode?",
                "Enable Forse Mode?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);

        if (intMode == 0) {
            mode = DeviceDeleteMode.Force;
        } else if (intMode == 1) {
            mode = DeviceDeleteMode.Normal;
        } else {
            return;
        }

        notificationTextArea.append("Deleting device with SGTIN " + deviceSGTIN + NEWLINE);
        lowLevelAPI.deleteDevice(accessPointID, deviceSGTIN, mode, EventBusLowLevelAPI.nextRequestID());
    }

    /**
     * Returns the text before the first " : ", so "S : SWITCH" becomes "S". Entries without the
     * delimiter, such as "CENTRAL_DEVICE", and null pass through unchanged.
     */
    private String getSgtin(String deviceSGTIN) {
        if (deviceSGTIN != null && deviceSGTIN.contains(TYPE_DELIMITER)) {
            deviceSGTIN = deviceSGTIN.substring(0, deviceSGTIN
                    .indexOf(TYPE_DELIMITER));
        }
        return deviceSGTIN;
    }

    /**
     * Collects named values into one map, one dialog round per value, until "None" (the
     * preselected type) is chosen; the map is then returned, possibly empty. Cancelling any dialog
     * returns null and discards everything collected. A later value with an existing name replaces
     * the earlier one. Example: Integer 5 named "level", then None, gives {level=5}.
     */
    private Map<String, Object> getParametersFromInput() {

        final String[] choose = new String[]{"Integer", "Double", "String", "Boolean", "JSON", "None"};
        final String[] booleanValues = new String[]{"true", "false"};
        final Map<String, Object> parameterValue = new HashMap<String, Object>();
        while (true) {
            final String chooseType = (String) JOptionPane.showInputDialog(this, "Value", "Which Value?",
                    JOptionPane.QUESTION_MESSAGE, null, choose, choose[5]);

            if (chooseType == null) {
                return null;
            }

            Object valueValset = null;
            switch (chooseType) {
                case "Boolean":
                    final Object booleanInput = JOptionPane.showInputDialog(this, "boolean", "Set Value",
                            JOptionPane.QUESTION_MESSAGE, null, booleanValues, booleanValues[0]);
                    // A cancelled boolean choice leaves the value null, which aborts the whole
                    // input below.
                    valueValset = booleanInput == null ? null : Boolean.parseBoolean(booleanInput.toString());
                    break;

                case "String":
                    valueValset = JOptionPane.showInputDialog(this, "String", "Set Value",
                            JOptionPane.PLAIN_MESSAGE, null, null, BLANK);
                    break;

                case "Double":
                    final Object doubleInput = JOptionPane.showInputDialog(this, "Double Value", "Set Value",
                            JOptionPane.PLAIN_MESSAGE, null, null, BLANK);
                    // Double and Integer parsing failures throw NumberFormatException, which
                    // handleEnter reports.
                    valueValset = doubleInput == null ? null : Double.parseDouble(doubleInput.toString());
                    break;

                case "Integer":
                    final Object intInput = JOptionPane.showInputDialog(this, "Int Value", "Set Value",
                            JOptionPane.PLAIN_MESSAGE, null, null, BLANK);
                    valueValset = intInput == null ? null : Integer.parseInt(intInput.toString());
                    break;
                case "JSON":
                    valueValset = JOptionPane.showInputDialog(this, "Json", "Set Value",
                            JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                    // JSON input merges all top-level keys at once. continue starts the next round
                    // immediately, so no name dialog opens; a cancelled JSON dialog falls through
                    // to the null check and aborts.
                    if (valueValset != null) {
                        JsonObject jsonValues = new JsonObject(valueValset.toString());
                        parameterValue.putAll(jsonValues.getMap());
                        continue;
                    }
                    break;

                default:
                    return parameterValue;
            }

            if (valueValset == null) {
                return null;
            } else {
                // Each non-JSON value needs a name; cancelling this dialog aborts the whole input.
                final String paramName = (String) JOptionPane.showInputDialog(this, "Parameter Name", "Set Name",
                        JOptionPane.PLAIN_MESSAGE, null, null, BLANK);

                if (paramName == null) {
                    return null;
                }
                parameterValue.put(paramName, valueValset);
            }
        }
    }

    /**
     * @return the first parameter after the command, or null if there is none
     */
    private String getValueOne() {
        if (parameters.length < 2) {
            return null;
        } else {
            return parameters[1];
        }
    }

    /**
     * Only NumberFormatException is caught, so a bad number in any dialog ends the command with a
     * log line while the prompt is still restored. The history cursor is reset so Up starts again
     * from the newest command.
     */
    protected void handleEnter() {
        try {
            parseAndExecuteCommand();
        } catch (NumberFormatException e) {
            notificationTextArea.append("Invalid number: " + e.getMessage() + NEWLINE);
        }
        interactionTextArea.append(NEWLINE + "CS:>");
        upDownCounter = -1;
    }

    /**
     * Steps backwards through the history and wraps: with three entries, repeated Up moves the
     * counter -1, 2, 1, 0, 2. The stored newline is removed before the entry replaces the current
     * line. With an empty history the counter becomes -1 and nothing changes.
     */
    protected void handleUp() throws BadLocationException {
        int numLinesCommands = usedCommands.size();

        if (upDownCounter <= 0) {
            upDownCounter = numLinesCommands - 1;
        } else {
            upDownCounter--;
        }
        if (numLinesCommands > 0) {
            replaceCurrentTextLine(usedCommands.get(upDownCounter).replace("\n", ""));
        }
    }

    /**
     * Steps forwards and wraps: with three entries, repeated Down moves the counter -1, 0, 1, 2,
     * 0. With an empty history the counter still moves, but nothing is shown because the lookup is
     * guarded.
     */
    protected void handleDown() throws BadLocationException {
        final int numLinesCommands = usedCommands.size();

        if ((upDownCounter == -1) || (upDownCounter == numLinesCommands - 1)) {
            upDownCounter = 0;
        } else {
            upDownCounter++;
        }
        if (numLinesCommands > 0) {
            replaceCurrentTextLine(usedCommands.get(upDownCounter).replace("\n", ""));
        }
    }

    /**
     * Runs after the Backspace binding has already deleted a character. If the last line is now
     * four characters or fewer, for example "CS:" after the ">" was removed, the prompt is
     * rewritten, so the prompt cannot be erased.
     */
    protected void handleBackspace() throws BadLocationException {
        if (isCurrentTextLineEmpty()) {
            replaceCurrentTextLine("");
        }
    }

    /**
     * Left and Right start unbound. On each Right release, caret movement is enabled while text
     * lies right of the caret and disabled once the caret reaches the end of the transcript. If
     * the previous arrow was Left and the caret sits at the prompt, a Robot press of key code 39
     * (KeyEvent.VK_RIGHT) is generated, which the just-enabled binding turns into one caret step.
     */
    protected void handleRight() throws BadLocationException {
        if (isCurrentTextLineEmpty()) {
            return;
        }

        if (isSomethingOnTheRightOfTheCaret()) {
            enableKeysLeftRight(interactionTextArea.getInputMap());
            if (lastDirectionWasLeft && (!isSomethingOnTheLeftOfTheCaret())) {
                Robot robot;
                try {
                    robot = new Robot();
                    robot.keyPress(39);
                } catch (AWTException e) {
                    e.printStackTrace();
                }
            }
        } else {
            disableKeysLeftRight(interactionTextArea.getInputMap());
        }
        lastDirectionWasLeft = false;
    }

    /**
     * Counterpart of handleRight. Movement is enabled while text lies between the prompt and the
     * caret, and disabled at the prompt so the caret cannot step into it. If the previous arrow
     * was Right and the caret is at the end of the text, a Robot press of key code 37
     * (KeyEvent.VK_LEFT) is generated.
     */
    protected void handleLeft() throws BadLocationException {
        if (isCurrentTextLineEmpty()) {
            return;
        }

        if (isSomethingOnTheLeftOfTheCaret()) {
            enableKeysLeftRight(interactionTextArea.getInputMap());
            if ((!lastDirectionWasLeft) && (!isSomethingOnTheRightOfTheCaret())) {
                Robot robot;
                try {
                    robot = new Robot();
                    robot.keyPress(37);
                } catch (AWTException e) {
                    e.printStackTrace();
                }
            }
        } else {
            disableKeysLeftRight(interactionTextArea.getInputMap());
        }
        lastDirectionWasLeft = true;
    }

    /**
     * The first Tab after any other typed character builds the candidate list from commands whose
     * opcode starts with the text after the prompt; an empty line takes every command. One
     * candidate replaces the line, none leaves it unchanged, and several are cycled by consecutive
     * Tabs with wrap-around. Example: "link" matches link, linkc, linkask, linkconfset,
     * linkconfget and linkconfask, shown in that order.
     */
    protected void handleTab() throws BadLocationException {

        if (autoCompletionCyclingCounter == -1) {
            autoCompletionCyclingCounter = 0;
            String text = getCurrentLineText();
            if ((text == null) || (text.isEmpty())) {
                nearestSelection = commands;
            } else {
                nearestSelection = new ArrayList<String>();
                for (String command : commands) {
                    if (command.startsWith(text)) {
                        nearestSelection.add(command);
                    }
                }
            }
        }

        if (nearestSelection.size() == 1) {
            replaceCurrentTextLine(nearestSelection.get(0));
        } else if (nearestSelection.size() == 0) {
            // do nothing
        } else {
            replaceCurrentTextLine(nearestSelection.get(autoCompletionCyclingCounter));
            if (autoCompletionCyclingCounter == nearestSelection.size() - 1) {
                autoCompletionCyclingCounter = 0;
            } else {
                autoCompletionCyclingCounter++;
            }
        }

    }

    /**
     * Removing the "none" entries from the component's own input map exposes the inherited
     * bindings again, so the arrow keys move the caret.
     */
    private void enableKeysLeftRight(final InputMap inputMap) {
        inputMap.remove(KeyStroke.getKeyStroke("RIGHT"));
        inputMap.remove(KeyStroke.getKeyStroke("LEFT"));
    }

    /**
     * Replaces the whole last line, prompt included, with the prompt and the given text; for
     * example, "CS:>li" becomes "CS:>link". It relies on the last line being the command line.
     */
    private void replaceCurrentTextLine(final String command) throws BadLocationException {
        final int numLinesInteractionTextArea = interactionTextArea.getLineCount();
        final int start = interactionTextArea.getLineStartOffset(numLinesInteractionTextArea - 1);
        final int end = interactionTextArea.getLineEndOffset(numLinesInteractionTextArea - 1);
        interactionTextArea.replaceRange("CS:>" + command, start, end);
    }

    /**
     * Takes the last newline-separated line and removes every "CS:>" and tab, leaving the command
     * typed so far.
     */
    private String getCurrentLineText() throws BadLocationException {
        final String interactionTextAreaText = interactionTextArea.getText();
        final String[] lines = interactionTextAreaText.split(NEWLINE);
        return lines[lines.length - 1].replace("CS:>", "").replace("\t", "");
    }

    /**
     * True when the last line holds no more than the four prompt characters. For the last line,
     * end minus start equals the line's length, so "CS:>" alone gives 4.
     */
    private boolean isCurrentTextLineEmpty() throws BadLocationException {
        final int numLinesInteractionTextArea = interactionTextArea.getLineCount();
        final int start = interactionTextArea.getLineStartOffset(numLinesInteractionTextArea - 1);
        final int end = interactionTextArea.getLineEndOffset(numLinesInteractionTextArea - 1);
        if ((end - start) <= 4) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Measures the caret position against the start of the last line; a distance of 4 or less
     * means the caret is at or inside the prompt.
     */
    private boolean isSomethingOnTheLeftOfTheCaret() throws BadLocationException {
        final int numLinesInteractionTextArea = interactionTextArea.getLineCount();
        final int start = interactionTextArea.getLineStartOffset(numLinesInteractionTextArea - 1);
        final int end = interactionTextArea.getCaretPosition();
        if ((end - start) <= 4) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * False only when the caret is at the very end of the transcript.
     */
    private boolean isSomethingOnTheRightOfTheCaret() {
        if ((interactionTextArea.getCaretPosition() + 1) > interactionTextArea.getText().length()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Drives the shell from key events. Its methods run before the text area's own key bindings
     * for each event.
     */
    protected class InteractionTextAreaKeyListener implements KeyListener {

        @Override
        public void keyTyped(final KeyEvent e) {
            // Backspace, Enter and Tab are handled on key-typed. By then, the key-pressed bindings
            // for Backspace and Enter have already edited the text.
            if (e.getKeyChar() == '\b') {
                try {
                    handleBackspace();
                } catch (BadLocationException e1) {
                    e1.printStackTrace();
                }
            }
            if (e.getKeyChar() == '\n') {
                interactionTextArea.setCaretPosition(interactionTextArea.getText().length());
                handleEnter();
            }
            if (e.getKeyChar() == '\t') {
                try {
                    handleTab();
                } catch (BadLocationException e1) {
                    e1.printStackTrace();
                }
            }

            // Any typed character other than Tab ends a completion cycle. Arrow keys produce no
            // key-typed event, so they leave the cycle alone.
            if (e.getKeyChar() != '\t') {
                autoCompletionCyclingCounter = -1;
            }
        }

        @Override
        public void keyPressed(final KeyEvent e) {
            // Moving the caret to the end before the Enter binding runs makes the newline land at
            // the end, so pressing Enter in the middle of a command still submits the whole
            // command.
            if (e.getKeyChar() == '\n') {
                interactionTextArea.setCaretPosition(interactionTextArea.getText().length());
            }
        }

        @Override
        public void keyReleased(final KeyEvent e) {
            // Arrow keys are handled on release, after any enabled binding has already moved the
            // caret. Up and Down are unbound, so they only trigger history browsing.
            if (e.getKeyCode() == KeyEvent.VK_UP) {
                try {
                    handleUp();
                } catch (BadLocationException e1) {
                    e1.printStackTrace();
                }
            }
            if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                try {
                    handleDown();
                } catch (BadLocationException e1) {
                    e1.printStackTrace();
                }
            }
            if (e.getKeyCode() == KeyEvent.VK_LEFT) {
                try {
                    handleLeft();
                } catch (BadLocationException e1) {
                    e1.printStackTrace();
                }
            }

            if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
                try {
                    handleRight();
                } catch (BadLocationException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
}
