/*
 * A modal Swing dialog that collects a server address, transport, port, login credentials and
 * optional proxy details. It turns them into connection, proxy and credential objects for the
 * caller. The constructor builds a Login tab, a Proxy tab, a message strip and Login/Cancel
 * buttons, and attaches listener objects that call back into the dialog. loadSettings fills the
 * server list and fields from the XML settings tree. saveSettings moves the current server to the
 * front of that list and writes it back. setStatusAndClose records the outcome in status, which
 * isLoggedIn reads after the modal dialog returns.
 */
package archive;

import arc.exception.FailureInfo;
import arc.mf.client.TransportType;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

import lombok.SneakyThrows;

/**
 * Widget fields declared without the private modifier can be read and changed by other classes in
 * this package, such as the listener objects built with this dialog.
 */
public final class LoginDialog extends JDialog {
    /**
     * Holds a dialog only after setInstance is called; getInstance returns null until then.
     */
    private static LoginDialog instance = null;
    /**
     * The constructor sets this to 1. Value 1 adds the Domain row to the login grid and makes
     * focusFirstEmptyField consider the domain field.
     */
    private int authMode;
    /**
     * Stays 0 until setStatusAndClose stores a code; isLoggedIn treats only 1 as success, and
     * closeCancelled stores 2.
     */
    private int status;
    private JButton loginButton;
    JComboBox serverBox;
    JComboBox transportBox;
    JFormattedTextField portField;
    JTextField domainField;
    JTextField userField;
    JPasswordField passwordField;
    JCheckBox compressBox;
    JCheckBox proxyBox;
    private JCheckBox allowUntrustedBox;
    private JLabel allowUntrustedLabel;
    private JTextField proxyServerField;
    JFormattedTextField proxyPortField;
    JTextField proxyUserField;
    JPasswordField proxyPasswordField;
    private JCheckBox rememberPasswordBox;
    private JLabel messageLabel;
    private JLabel capsLockLabel;
    private JLabel encryptionLabel;
    /**
     * SavedConnection entries kept index-for-index in step with serverBox items; loadSettings and
     * saveSettings rebuild both together.
     */
    List servers;
    private JFrame owner;
    /**
     * Owner cursor captured before the constructor switches the owner to a wait cursor; setVisible
     * puts it back.
     */
    private Cursor savedCursor;

    /**
     * Layout building runs inside a try block. After it, the window listeners are attached, the
     * dialog is packed, the owner cursor is changed, the server list is created and caps-lock
     * listeners go on the password field. loadSettings uses servers, so it must be called after
     * construction.
     */
    public LoginDialog(int mode, javax.swing.JFrame owner, String title, Icon icon, String expl) {
        super(owner, true);
        setTitle(title);
        setResizable(false);
        authMode = 1;
        try {
            Container contentPanel = getContentPane();

            // topPanel carries the bordered form in its centre and the button row at the bottom.
            JPanel topPanel = new JPanel(new BorderLayout());
            // gap round most of content
            JPanel panel = new JPanel(new BorderLayout());
            panel.setBorder(BorderFactory
                    .createCompoundBorder(
                            BorderFactory.createEtchedBorder(),
                            BorderFactory.createEmptyBorder(4, 4, 4, 4)));
            // serverPanel stacks three rows, laid out as a single column further down: the
            // explanation box, the tabbed pane and the message strip.
            JPanel serverPanel = new JPanel(new SpringLayout());
            JPanel sascPanel = new JPanel(new BorderLayout());
            sascPanel
                    .setBorder(BorderFactory
                            .createCompoundBorder(
                                    BorderFactory.createEtchedBorder(),
                                    BorderFactory.createEmptyBorder(4, 4, 4, 4)));
            // the icon argument is not displayed
            Icon explIcon = null;
            if (explIcon != null) {
                JPanel sascIcon = new JPanel(new BorderLayout());
                sascIcon.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
                sascIcon.add(new JLabel(explIcon), BorderLayout.NORTH);
                sascPanel.add(sascIcon, BorderLayout.WEST);
            }
            // The expl text is shown as a plain JLabel, so Swing renders it as HTML only if it
            // starts with an html tag.
            sascPanel.add(new JLabel(expl), BorderLayout.CENTER);
            serverPanel.add(sascPanel);
            JTabbedPane tabbedPane = new JTabbedPane();
            // outer tab
            JPanel loginTab = new JPanel(new SpringLayout());
            {
                JPanel connectionPanel = new JPanel(new SpringLayout());
                connectionPanel
                        .setBorder(BorderFactory
                                .createCompoundBorder(
                                        BorderFactory.createEtchedBorder(),
                                        BorderFactory.createEmptyBorder(4, 4,
                                                4, 4)));
                {
                    // server and port details
                    connectionPanel.add(new JLabel("Server"));

                    // Editable, so a host that is not in the saved list can be typed; selecting an
                    // entry notifies SavedConnectionListener.
                    serverBox = new JComboBox();
                    serverBox.setEditable(true);
                    serverBox
                            .setToolTipText("The host name or IP address of the Mediaflux server");
                    serverBox
                            .addItemListener(new SavedConnectionListener(this));
                    connectionPanel.add(serverBox);

                    JPanel serverDetailsPanel = new JPanel(new SpringLayout());
                    {
                        connectionPanel.add(new JLabel("Transport"));

                        // configure the different types of conneciton that are
                        // allowed
                        transportBox = new JComboBox(new Object[] { "HTTP",
                                "HTTPS", "TCP/IP" });
                        transportBox
                                .setToolTipText("Controls the network transport to use.");
                        transportBox
                                .addItemListener(new ProtocolListener(this));
                        serverDetailsPanel.add(transportBox);

                        serverDetailsPanel.add(new JLabel("Port"));
                        // Integer-only parsing with grouping off keeps a port such as 8443 from
                        // being shown as "8,443" in locales that group digits; at most six digits
                        // are kept.
                        NumberFormat portFormat = NumberFormat
                                .getIntegerInstance();
                        portFormat.setMaximumIntegerDigits(6);
                        portFormat.setParseIntegerOnly(true);
                        portFormat.setGroupingUsed(false);
                        portField = new JFormattedTextField(portFormat);
                        portField.setColumns(4);
                        portField.setToolTipText("Server port number");
                        // Starts at 80, the same port defaultServer uses for HTTP.
                        portField.setText("80");
                        portField.addFocusListener(new PortFieldFocusListener(
                                this));
                        serverDetailsPanel.add(portField);
                        // One row of three cells: the transport box, the Port label and the port
                        // field.
                        CompactGrid.makeCompactGrid(serverDetailsPanel, 1, 3,
                                0, 0, 8, 0);
                    }

                    // This panel fills the value cell next to the Transport label added above, so
                    // connectionPanel keeps alternating label and value.
                    connectionPanel.add(serverDetailsPanel);

                    connectionPanel.add(new JLabel("Compress"));
                    compressBox = new JCheckBox();
                    // A negative left inset moves the check box 2 pixels left inside its cell; the
                    // same margin is used on every check box in the dialog.
                    compressBox.setMargin(new Insets(0, -2, 0, 0));
                    compressBox.setHorizontalAlignment(SwingConstants.LEFT);
                    compressBox.setIconTextGap(16);
                    compressBox
                            .setToolTipText("Use for low-bandwith connections - compresses XML data.");
                    // Five cells in one row: the compress box, the Proxy label and box, and the
                    // Allow Untrusted label and box; together they fill the value cell beside the
                    // Compress label.
                    JPanel compressPanel = new JPanel(new SpringLayout());
                    {
                        compressPanel.add(compressBox);
                        compressPanel.add(new JLabel("Proxy"));
                        proxyBox = new JCheckBox();
                        proxyBox.setMargin(new Insets(0, -2, 0, 0));
                        proxyBox
                                .setHorizontalAlignment(SwingConstants.LEFT);
                        proxyBox.setIconTextGap(16);
                        proxyBox
                                .setToolTipText("Use a proxy server for HTTP connections?");
                        compressPanel.add(proxyBox);

                        allowUntrustedLabel = new JLabel("Allow Untrusted");
                        compressPanel.add(allowUntrustedLabel);
                        allowUntrustedBox = new JCheckBox();
                        allowUntrustedBox.setMargin(new Insets(0, -2, 0, 0));
                        allowUntrustedBox.setHorizontalAlignment(
                                SwingConstants.LEFT);
                        allowUntrustedBox.setIconTextGap(16);
                        allowUntrustedBox.setToolTipText(
                                "Allow connection to a server that is not trusted?");
                        compressPanel.add(allowUntrustedBox);
                        // Toggling trust notifies ConnectionChangeListener, and
                        // updateEncryptionWarning can also change this box programmatically.
                        allowUntrustedBox.addItemListener(
                                new ConnectionChangeListener(this));
                        CompactGrid.makeCompactGrid(compressPanel, 1, 5, 0, 0,
                                8, 0);
                    }
                    connectionPanel.add(compressPanel);
                    // Three label/value pairs, Server, Transport and Compress, give the six
                    // components this 3 by 2 grid expects.
                    CompactGrid.makeCompactGrid(connectionPanel, 3, 2, 0, 0, 8,
                            2);
                }
                loginTab.add(connectionPanel);

                JPanel loginPanel = new JPanel(new SpringLayout());
                loginPanel
                        .setBorder(BorderFactory
                                .createCompoundBorder(
                                        BorderFactory.createEtchedBorder(),
                                        BorderFactory.createEmptyBorder(4, 4,
                                                4, 4)));
                {
                    // Starts at 2 for the User and Password rows and grows by one when the Domain
                    // row is added. The row count passed to the grid must match the number of
                    // label/field pairs.
                    int count = 2;
                    // Created even when its row is not shown, because getCredentials and
                    // setStatusAndClose read it unconditionally.
                    domainField = new JTextField(8);
                    domainField.setToolTipText("The login domain");
                    if (authMode == 1) {
                        loginPanel.add(new JLabel("Domain"));
                        domainField
                                .addFocusListener(new DomainFieldFocusListener(
                                        this));
                        loginPanel.add(domainField);
                        count++;
                    }
                    loginPanel.add(new JLabel("User"));
                    userField = new JTextField(8);
                    userField.setToolTipText("Your user identifier");
                    userField.addFocusListener(new UserFieldFocusListener(this));
                    loginPanel.add(userField);
                    loginPanel.add(new JLabel("Password"));
                    passwordField = new JPasswordField(8);
                    loginPanel.add(passwordField);
                    passwordField.addFocusListener(new PasswordFieldFocusListener(this));
                    CompactGrid
                            .makeCompactGrid(loginPanel, count, 2, 0, 0, 8, 4);
                }
                loginTab.add(loginPanel);
                // Two rows: connection details above, login fields below.
                CompactGrid.makeCompactGrid(loginTab, 2, 1, 0, 0, 0, 2);
            }
            tabbedPane.addTab("Login", loginTab);

            {
                JPanel serverDetailsTab = new JPanel(new SpringLayout());
                {
                    JPanel proxyServerPanel = new JPanel(new SpringLayout());
                    proxyServerPanel.setBorder(BorderFactory
                            .createCompoundBorder(
                                    BorderFactory.createEtchedBorder(),
                                    BorderFactory.createEmptyBorder(4, 4, 4, 4)));
                    {
                        proxyServerPanel.add(new JLabel("Proxy Server"));
                        proxyServerField = new JTextField();
                        proxyServerField.setEditable(true);
                        proxyServerField
                                .setToolTipText("The proxy server host name or IP address");
                        proxyServerPanel.add(proxyServerField);
                        proxyServerPanel.add(new JLabel("Proxy Server Port"));
                        NumberFormat proxyPortFormat = NumberFormat
                                .getIntegerInstance();
                        proxyPortFormat.setMaximumIntegerDigits(6);
                        proxyPortFormat.setParseIntegerOnly(true);
                        proxyPortFormat.setGroupingUsed(false);
                        proxyPortField = new JFormattedTextField(
                                proxyPortFormat);
                        proxyPortField
                                .setToolTipText("Server port number");
                        proxyPortField.setColumns(4);
                        // An empty proxy port makes getProxyPort return -1, which keeps
                        // isProxyConfigured false.
                        proxyPortField.setText("");
                        proxyPortField.addFocusListener(
                                new ProxyPortFieldFocusListener(this));
                        proxyServerPanel.add(proxyPortField);
                        // Two label/value rows: proxy host and proxy port.
                        CompactGrid.makeCompactGrid(proxyServerPanel, 2, 2, 0, 0, 8, 4);
                    }

                    serverDetailsTab.add(proxyServerPanel);

                    JPanel proxyUserPanel = new JPanel(new SpringLayout());
                    proxyUserPanel.setBorder(BorderFactory
                            .createCompoundBorder(
                                    BorderFactory.createEtchedBorder(),
                                    BorderFactory.createEmptyBorder(4, 4, 4, 4)));
                    {
                        proxyUserPanel.add(new JLabel("Proxy User"));
                        proxyUserField = new JTextField(8);
                        proxyUserField.setToolTipText(
                                "User identifier required if authenticated by a proxy server.");
                        proxyUserField
                                .addFocusListener(new ProxyUserFieldFocusListener(this));
                        proxyUserPanel.add(proxyUserField);
                        proxyUserPanel.add(new JLabel("Proxy password"));
                        proxyPasswordField = new JPasswordField(8);
                        proxyUserPanel.add(proxyPasswordField);
                        proxyPasswordField
                                .addFocusListener(new ProxyPasswordFieldFocusListener(this));
                        proxyUserPanel.add(new JLabel("Remember Password"));
                        rememberPasswordBox = new JCheckBox();
                        proxyUserPanel.add(rememberPasswordBox);

                        rememberPasswordBox.setMargin(new Insets(0, -2, 0, 0));
                        rememberPasswordBox
                                .setHorizontalAlignment(SwingConstants.LEFT);
                        rememberPasswordBox.setIconTextGap(16);
                        rememberPasswordBox
                                .setToolTipText(
                                        "Store the password for the user?");
                        // Three label/value rows: proxy user, proxy password and the remember
                        // flag.
                        CompactGrid.makeCompactGrid(proxyUserPanel, 3, 2, 0, 0, 8, 4);
                    }

                    serverDetailsTab.add(proxyUserPanel);

                    CompactGrid.makeCompactGrid(serverDetailsTab, 2, 1, 0, 0,
                            0, 2);
                }

                // The variable is reused for a fresh wrapper. Placing the tab content in
                // BorderLayout.NORTH keeps the grid at its preferred height instead of stretching
                // it to fill the tab.
                sascPanel = new JPanel(new BorderLayout());
                sascPanel.add(serverDetailsTab, BorderLayout.NORTH);
                tabbedPane.addTab("Proxy", sascPanel);
            }
            serverPanel.add(tabbedPane);

            // message then status panel
            JPanel messagePanel = new JPanel(new GridBagLayout());
            {
                messagePanel.setBorder(
                        BorderFactory.createEmptyBorder(0, 4, 0, 4));
                // A fixed preferred height reserves room for two rows of text in this strip.
                messagePanel.setPreferredSize(new Dimension(100, 36));
                capsLockLabel = new JLabel();
                capsLockLabel.setForeground(Color.RED);
                capsLockLabel.setFocusable(false);
                capsLockLabel
                        .setFont(capsLockLabel.getFont()
                                .deriveFont(11f)
                                .deriveFont(Font.BOLD));
                // Cell layout: caps-lock warning top left, encryption warning top right, failure
                // message across both columns on the second row.
                GridBagConstraints gbc = new GridBagConstraints();
                gbc.gridx = 0;
                gbc.gridy = 0;
                gbc.weightx = 1.0d;
                gbc.weighty = 0.5d;
                gbc.anchor = GridBagConstraints.NORTHWEST;
                messagePanel.add(capsLockLabel, gbc);
                encryptionLabel = new JLabel();
                encryptionLabel.setForeground(Color.RED);
                encryptionLabel.setFocusable(false);
                encryptionLabel.setFont(encryptionLabel.getFont()
                        .deriveFont(11f).deriveFont(Font.BOLD));
                gbc.gridx = 1;
                gbc.gridy = 0;
                gbc.weighty = 0.5d;
                gbc.anchor = GridBagConstraints.NORTHEAST;
                messagePanel.add(encryptionLabel, gbc);
                messageLabel = new JLabel();
                messageLabel.setForeground(Color.RED);
                messageLabel.setFocusable(false);
                gbc.gridx = 0;
                gbc.gridy = 1;
                // The constraints object is reused, so weightx 1.0 from the first label still
                // applies; gridwidth 2 lets the message span both columns.
                gbc.gridwidth = 2;
                gbc.weighty = 0;
                gbc.anchor = GridBagConstraints.SOUTHWEST;
                messagePanel.add(messageLabel, gbc);
            }
            serverPanel.add(messagePanel);

            // Three stacked rows: explanation, tabs and messages.
            CompactGrid.makeCompactGrid(serverPanel, 3, 1, 0, 0, 0, 2);
            panel.add(serverPanel, "Center");
            topPanel.add(panel, "Center");
            // panel now refers to a new default FlowLayout panel, which centres the button grid
            // instead of stretching it.
            panel = new JPanel();
            // GridLayout gives the Login and Cancel buttons equal widths.
            JPanel buttonPanel = new JPanel(new GridLayout(1, 2));
            {
                loginButton = new JButton("Login");
                loginButton.addActionListener(new LoginActionListener(this));
                buttonPanel.add(loginButton);
                JButton exitButton = new JButton("Cancel");
                exitButton.addActionListener(new CancelActionListener(this));
                buttonPanel.add(exitButton);
            }

            panel.add(buttonPanel);

            topPanel.add(panel, "South");
            contentPanel.add(topPanel);
        } catch (Throwable e) {
            // Any failure while building the layout is handed to ErrorReporter, and the steps
            // after the try block still run.
            ErrorReporter.report(e);
        }

        addWindowListener(new WindowCloseHandler(this));
        addWindowListener(new WindowActivateHandler(this));
        // Packing here sizes the dialog from its components' preferred sizes before setVisible
        // centres it.
        pack();
        this.owner = owner;
        // A null owner is allowed; the cursor is then left alone.
        if (owner != null) {
            savedCursor = owner.getCursor();
            owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        servers = new LinkedList();
        // Caps-lock feedback comes from two sources: gaining focus on the password field and key
        // presses inside it.
        passwordField.addFocusListener(new CapsLockFocusListener(this));
        passwordField.addKeyListener(new KeyChangeListener(this));
    }

    /**
     * Toolkit.getLockingKeyState throws UnsupportedOperationException on platforms that cannot
     * report lock-key state. Any failure here returns false, so the warning is simply not shown.
     */
    static boolean isCapsLockOn() {
        try {
            return Toolkit.getDefaultToolkit()
                    .getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
        } catch (Throwable e) {
            return false;
        }
    }

    public static void setInstance(LoginDialog dialog) {
        instance = dialog;
    }

    public static LoginDialog getInstance() {
        return instance;
    }

    /**
     * True only after setStatusAndClose(1) has passed its empty-field check.
     */
    public final boolean isLoggedIn() {
        return status == 1 ? true : false;
    }

    /**
     * Reads the fields at call time. Example: server "host", transport "HTTPS", port "8443" and
     * Allow Untrusted ticked give an HTTPS address on port 8443 that allows untrusted servers. A
     * blank or non-numeric port makes Integer.parseInt throw NumberFormatException.
     */
    public final ServerAddress createConnection() {
        final ConnectionBuilder builder = new ConnectionBuilder().setHostname(
                getSelectedServer()).setPort(Integer.parseInt(portField.getText()));
        TransportType transport;
        final String transportType = getTransport();
        if ("HTTP".equals(transportType)) {
            transport = TransportType.HTTP;
        } else if ("HTTPS".equals(transportType)) {
            transport = TransportType.HTTPS;
        } else if ("TCP/IP".equals(transportType)) {
            transport = TransportType.TCPIP;
        } else {
            throw new RuntimeException(
                    "Unknown TransportType for " + transportType);
        }
        return builder.setTransportType(transport).setAllowUntrusted(allowUntrustedBox.isSelected()).build();
    }

    /**
     * Returns null unless isProxyConfigured passes. The user may then be null, and the password is
     * an empty string when its field is blank.
     */
    public final ProxyAddress createProxy() {
        if (isProxyConfigured()) {
            return new ProxyAddress(getProxyServer(), getProxyPort(), getProxyUser(), getProxyPassword());
        } else return null;
    }

    /**
     * Domain and user are passed untrimmed; the password is copied out of the field on every call.
     */
    public final Credentials getCredentials() {
        return new Credentials(domainField.getText(),
                userField.getText(), getPassword());
    }

    /**
     * Because serverBox is editable, the selected item may be typed text rather than a saved
     * entry; returns null when nothing is selected.
     */
    public final String getSelectedServer() {
        Object selected = serverBox.getSelectedItem();
        return selected == null ? null : selected.toString();
    }

    /**
     * The cast holds because transportBox is filled only with String labels.
     */
    public final String getTransport() {
        return (String) transportBox.getSelectedItem();
    }

    private String getPassword() {
        return new String(passwordField.getPassword());
    }

    public final boolean isCompressEnabled() {
        return compressBox.isSelected();
    }

    /**
     * Requires all three: the proxy box ticked, a non-blank proxy host and a non-blank port.
     * Example: box ticked, host "proxy" and an empty port give false.
     */
    public final boolean isProxyConfigured() {
        if (!proxyBox.isSelected()) {
            return false;
        }
        if (getProxyServer() == null) {
            return false;
        }
        if (getProxyPort() == -1) {
            return false;
        }
        return true;
    }

    public final boolean isAllowUntrusted() {
        return allowUntrustedBox.isSelected();
    }

    /**
     * Surrounding spaces are trimmed, and a blank field becomes null rather than an empty string.
     */
    public final String getProxyServer() {
        String server = proxyServerField.getText().trim();
        return server.length() == 0 ? null : server;
    }

    /**
     * A blank field gives -1, which callers treat as unset; non-numeric text makes
     * Integer.parseInt throw NumberFormatException.
     */
    private int getProxyPort() {
        String proxyPort = proxyPortField.getText().trim();
        return proxyPort.length() == 0 ? -1 : Integer.parseInt(proxyPort);
    }

    private String getProxyUser() {
        String proxyUser = proxyUserField.getText().trim();
        return proxyUser.length() == 0 ? null : proxyUser;
    }

    /**
     * Never null; an empty field gives an empty string.
     */
    private String getProxyPassword() {
        return new String(proxyPasswordField.getPassword());
    }

    /**
     * Each showing is re-centred over the owner, makes Login the Enter-key default and clears any
     * previous password. For a modal dialog, super.setVisible(true) blocks until the dialog
     * closes, so the message clearing and cursor restore below run only after the user has
     * finished.
     */
    @Override
    public final void setVisible(boolean b) {
        WindowPlacement.center(owner, this, 4);
        getRootPane().setDefaultButton(loginButton);
        passwordField.setText("");
        super.setVisible(b);
        messageLabel.setText("");
        messageLabel.setToolTipText("");
        if (owner != null)
            owner.setCursor(savedCursor);
    }

    /**
     * Example: domain "system" and user "" skip the password branch; with authMode 1 and a
     * non-empty domain, focus goes to the user field. When both domain and user are filled, focus
     * goes to the password field.
     */
    final void focusFirstEmptyField() {
        String domain = domainField.getText();
        String user = userField.getText();
        if (domain.length() > 0 && user.length() > 0) {
            passwordField.requestFocusInWindow();
        } else if (authMode == 1) {
            if (messageLabel.getText() == null) {
                domainField.requestFocusInWindow();
            } else {
                if (domainField.getText().length() == 0)
                    domainField.requestFocusInWindow();
                else
                    userField.requestFocusInWindow();
            }
        } else
            userField.requestFocusInWindow();
    }

    @Override
    public final void dispose() {
        super.dispose();
    }

    /**
     * Shows the warning text when true and blanks it when false, so the label keeps its layout
     * cell either way.
     */
    public final void setCapsLockWarning(boolean isOn) {
        if (isOn)
            capsLockLabel.setText("CAPS LOCK ON");
        else
            capsLockLabel.setText("");
    }

    /**
     * The short message goes in the red label, and the fuller detail is available as its tooltip.
     */
    public final void showFailure(FailureInfo f) {
        messageLabel.setText(f.message);
        messageLabel.setToolTipText(f.detail);
    }

    /**
     * When there is no settings tree or no login element, only the local default server is added
     * and the method returns. In that case the existing list and combo entries are not cleared
     * first.
     */
    public final void loadSettings()
            throws XmlDoc.ExInvalidPathSyntax, ExSyntaxError,
            UnknownHostException {
        XmlElement loginRoot = Settings.getSettings();
        if (loginRoot != null) loginRoot = Settings.getSettings().selectOrCreate("login", false);
        if (loginRoot == null) {
            SavedConnection defaultSc = defaultServer();
            servers.add(defaultSc);
            serverBox.addItem(defaultSc.name);
            return;
        }
        // Both collections are emptied together so that the refill keeps list index and combo
        // index aligned.
        servers.clear();
        serverBox.removeAllItems();
        Collection serverNodes = loginRoot.selectNodes("server");
        if (serverNodes != null) {
            // Only the first saved server sets transport, port, compress, proxy and the encryption
            // warning. Example: saved A (HTTPS, 8443) then B (HTTP, 80) leave the fields showing
            // HTTPS and 8443.
            boolean fillGlobals = true;
            for (Iterator serverIter = serverNodes.iterator();
                 serverIter.hasNext(); ) {
                XmlElement serverNode = (XmlElement) serverIter.next();
                String address = serverNode.selectString("address");
                String transport = serverNode.selectString("transport");
                String port = serverNode.selectString("port");
                boolean compress = serverNode.selectBooleanOr("compress", false);
                boolean useProxyServer = serverNode.selectBooleanOr("useProxyServer", false);
                boolean alwaysTrustServer = serverNode.selectBooleanOr("alwaysTrustServer", false);
                SavedConnection sc = new SavedConnection(address, transport, port, compress, useProxyServer, alwaysTrustServer);
                servers.add(sc);
                serverBox.addItem(sc.name);
                if (fillGlobals) {
                    fillGlobals = false;
                    // transportBox is not editable, so a saved transport that is not one of its
                    // three labels leaves the current selection unchanged.
                    transportBox.setSelectedItem(sc.transport);
                    portField.setText(sc.port);
                    compressBox.setSelected(sc.compress);
                    proxyBox.setSelected(sc.useProxyServer);
                    updateEncryptionWarning(sc.transport, sc.alwaysTrustServer);
                }
            }
            // Still true only if the login element held no server nodes, in which case the local
            // default stands in.
            if (fillGlobals) {
                SavedConnection defaultSc = defaultServer();
                servers.add(defaultSc);
                serverBox.addItem(defaultSc.name);
            }
            // Selecting the first entry can fire serverBox's item listener when the selection
            // changes.
            serverBox.setSelectedIndex(0);
        }
        // Each proxy field is overwritten only when its element exists. A stored password also
        // ticks Remember Password, so saving again keeps it.
        String proxyServer = loginRoot.selectString("proxy/server");
        if (proxyServer != null) {
            proxyServerField.setText(proxyServer);
        }
        String proxyPort = loginRoot.selectString("proxy/port");
        if (proxyPort != null) {
            proxyPortField.setText(proxyPort);
        }
        String proxyUser = loginRoot.selectString("proxy/user");
        if (proxyUser != null) {
            proxyUserField.setText(proxyUser);
        }
        String proxyPassword = loginRoot.selectString("proxy/password");
        if (proxyPassword != null) {
            proxyPasswordField.setText(proxyPassword);
            rememberPasswordBox.setSelected(true);
        }

    }

    /**
     * Lombok's SneakyThrows lets checked exceptions, such as UnknownHostException from the host
     * lookup, escape without a throws clause.
     */
    @SneakyThrows
    public final void saveSettings() {
        XmlElement loginRoot = Settings.getSettings();
        // Without a settings tree, nothing is saved and the server list is not reordered.
        if (loginRoot == null) return;
        loginRoot = loginRoot.selectOrCreate("login", false);
        if (loginRoot == null) {
            loginRoot = new XmlElement("login");
            Settings.getSettings().addChild(loginRoot);
        }
        // The login element is emptied and rebuilt on every save, so stale servers or proxy values
        // do not survive.
        if (loginRoot.children != null) loginRoot.children.clear();
        if (loginRoot.attributes != null) loginRoot.attributes.clear();
        String server = (String) serverBox.getSelectedItem();

        // Save the local computer/hostname on blank server
        if (server.length() == 0) server = InetAddress.getLocalHost().getHostName();

        final SavedConnection sc = new SavedConnection(server,
                transportBox.getSelectedItem().toString(), portField.getText(),
                compressBox.isSelected(), proxyBox.isSelected(),
                allowUntrustedBox.isSelected());

        // Any entry equal to the current one, as decided by SavedConnection.equals, is removed
        // before the current one is inserted at the front. The list therefore runs from most
        // recently used.
        servers.remove(sc);
        servers.add(0, sc);
        // The combo is refilled in the new list order so that indexes stay aligned.
        serverBox.removeAllItems();
        for (final Iterator i = servers.iterator(); i.hasNext(); ) {
            SavedConnection c = (SavedConnection) i.next();
            serverBox.addItem(c.name);
        }
        // At most 20 servers are written, even if the in-memory list is longer. Example: with 25
        // entries, the first 20 (most recent) are saved and the rest are dropped from the file.
        int serversSaved = 0;
        for (int i = 0; i < servers.size(); i++) {
            final SavedConnection c = (SavedConnection) servers.get(i);
            XmlElement serverElement = new XmlElement("server");
            serverElement.addChild(new XmlElement("address", c.name));
            serverElement.addChild(new XmlElement("transport", c.transport));
            serverElement.addChild(new XmlElement("port", c.port));
            serverElement.addChild(new XmlElement("compress",
                    BooleanOptionType.formatBoolean(c.compress)));
            serverElement.addChild(new XmlElement("useProxyServer",
                    BooleanOptionType.formatBoolean(c.useProxyServer)));
            serverElement.addChild(new XmlElement("alwaysTrustServer",
                    BooleanOptionType.formatBoolean(c.alwaysTrustServer)));
            loginRoot.addChild(serverElement);
            // The pre-increment counts this server before the check, so the loop stops right after
            // writing the 20th.
            if (++serversSaved == 20) break;
        }
        // A proxy element is always written, even when all of its children are omitted.
        XmlElement proxyDetails = new XmlElement("proxy");
        if (getProxyServer() != null)
            proxyDetails.addChild(new XmlElement("server", getProxyServer()));
        if (getProxyPort() != -1)
            proxyDetails.addChild(new XmlElement("port", String.valueOf(getProxyPort())));
        if (getProxyUser() != null)
            proxyDetails.addChild(new XmlElement("user", getProxyUser()));
        if (this.rememberPasswordBox.isSelected() && getProxyPassword() != null)
            proxyDetails.addChild(new XmlElement("password", getProxyPassword()));
        loginRoot.addChild(proxyDetails);
        // Writes the updated tree out through Settings.
        Settings.saveSettings();
    }

    /**
     * Only HTTPS enables the Allow Untrusted controls; any other transport disables and unticks
     * them and shows NOT ENCRYPTED. Example: ("HTTP", true) leaves the box disabled and unchecked.
     * Changing the box's state here can fire its ConnectionChangeListener.
     */
    final void updateEncryptionWarning(String protocol, boolean allowUntrusted) {
        String msg;
        String tip;
        boolean enabled;
        boolean selected;
        if ("HTTPS".equals(protocol)) {
            enabled = true;
            selected = allowUntrusted;
            if (allowUntrusted) {
                msg = "ALLOWING UNTRUSTED SERVER";
                tip = "<html>Someone could impersonate the server and steal your sensitive information.<br/>Deselect <i>Allow Untrusted</i> and install the certificate from the server to secure this connection.</html>";
            } else {
                msg = "";
                tip = "";
            }
        } else {
            msg = "NOT ENCRYPTED";
            tip = "<html>Someone could steal your sensitive information.<br/>Select HTTPS transport to secure this connection.</html>";
            enabled = false;
            selected = false;
        }
        allowUntrustedLabel.setEnabled(enabled);
        allowUntrustedBox.setEnabled(enabled);
        allowUntrustedBox.setSelected(selected);
        encryptionLabel.setText(msg);
        encryptionLabel.setToolTipText(tip);
    }

    /**
     * The fallback entry uses the local machine's canonical host name, HTTP on port 80 and all
     * flags off. It throws UnknownHostException if the local host cannot be resolved.
     */
    private static SavedConnection defaultServer()
            throws UnknownHostException {
        return new SavedConnection(InetAddress.getLocalHost()
                .getCanonicalHostName(), "HTTP", "80", false, false, false);
    }

    /**
     * A login request (1) is accepted only when domain, user and password are all non-empty;
     * otherwise the dialog stays open with a message and focus moves to the missing field. Any
     * other code is stored and the dialog closes at once. The domain is checked even when its row
     * is hidden.
     */
    private void setStatusAndClose(int stat) {
        if (stat == 1 && (domainField.getText().length() == 0
                || userField.getText().length() == 0
                || getPassword().length() == 0)) {
            showFailure(new FailureInfo("Must specify domain/user/password"));
            focusFirstEmptyField();
        } else {
            status = stat;
            super.dispose();
        }
    }

    /**
     * The window event is ignored; closing the window counts as a cancel, status 2.
     */
    static void closeCancelled(LoginDialog dialog, WindowEvent event) {
        dialog.setStatusAndClose(2);
    }

    /**
     * Delegates to isCapsLockOn and does not use the dialog argument.
     */
    static boolean capsLockOn(LoginDialog dialog) {
        return isCapsLockOn();
    }

    // finds the saved connection matching a server name
    static SavedConnection findServer(LoginDialog dialog, String name) {
        // Searches in list order, so the first match wins; null means no saved entry matched.
        for (Iterator it = dialog.servers.iterator(); it.hasNext(); ) {
            SavedConnection sc = (SavedConnection) it.next();
            if (sc.equals(name)) {
                return sc;
            }
        }
        return null;
    }

    /**
     * Entry point for button listeners. Code 1 goes through the login field check, and other codes
     * close the dialog directly.
     */
    static void close(LoginDialog dialog, int stat) {
        dialog.setStatusAndClose(stat);
    }
}
