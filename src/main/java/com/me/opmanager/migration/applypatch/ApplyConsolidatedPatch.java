/*
 * Runs a Swing window for applying a consolidated patch, either from a URL or from a local ZIP
 * file. Class loading works out the product home and the log backup folder. The constructor gets
 * the logger, sets UI defaults, stops if the server is running, builds and centres the form, and
 * checks the installed build against applicableBuild. The Apply button checks the chosen source
 * and passes it to ApplyPatchUtil.applyPatch. Static fields and methods hold the state other code
 * uses: the Apply button, the progress label and the message frame. Cancel and any error dialog
 * asked to exit go through exitProcess, which saves the log and ends the JVM.
 */
package com.me.opmanager.migration.applypatch;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.File;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Many fields are static so that the static helpers (progress, button toggling, dialogs, exit)
 * work without a reference to the frame. Those helpers only work once the constructor has set the
 * fields they use.
 */
public class ApplyConsolidatedPatch extends javax.swing.JFrame {

	private static final long serialVersionUID = 1L;
	private javax.swing.ButtonGroup jRadioButtonGroup;
    /**
     * Static so disableApplyButten and enableApplyButten can reach it. It stays null until
     * initComponents runs, so those two methods must not be called earlier.
     */
    private static javax.swing.JButton jButtonApply;
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonBrowse;
    private javax.swing.JLabel jLabelPreviousPatchLabel;
    private javax.swing.JLabel jLabelPreviousPatchName;
    private javax.swing.JLabel jLabelBrowse;
    private javax.swing.JLabel jLabelURL;
    private javax.swing.JLabel jLabelPatchType;
    private javax.swing.JPanel jPanelMain;
    private javax.swing.JPanel jPanelApplyLable;
    private javax.swing.JPanel jPanelPatchLayout;
    private javax.swing.JPanel jPanelApplyButton;
    private javax.swing.JPanel jPanelURL;
    private javax.swing.JPanel jPanelBrowse;
    private javax.swing.JPanel jPanelPatchInfo;
    private javax.swing.JPanel jPanelSpace;
    private javax.swing.JRadioButton jRadiButtonUrl;
    private javax.swing.JRadioButton jRadiButtonBrowse;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JTextField jTextFieldBrowsePath;
    private javax.swing.JTextField jTextFieldURL;

    /**
     * These three constraint objects are shared by the URL panel and the browse panel, so both
     * rows use the same columns: label in column 0, text field in column 1 with weight 4, and the
     * spacer or browse button in column 2.
     */
    private java.awt.GridBagConstraints gridBagConstraintsLabelURL;
    private java.awt.GridBagConstraints gridBagConstraintsTextFieldURL;
    private java.awt.GridBagConstraints gridBagConstraintsRadioButtonBrowse;
    private javax.swing.JFileChooser chooser;
    /**
     * Created when the class loads, not in initComponents, so updateProgress always has a label to
     * write to.
     */
    private static JLabel jLabelProgress = new JLabel();
    /**
     * Parent for every dialog from showErrorMessage. Until the constructor assigns it,
     * showErrorMessage only logs.
     */
    private static JFrame messageFrame;
    Font defaultFont = null;
    /**
     * Set by main from the "-debug" argument before the frame is built, because the constructor
     * reads it once.
     */
    static boolean isDebugLog = false;
    /**
     * Set by the browse dialog and cleared by both radio handlers. filePath keeps the last chosen
     * path across radio switches.
     */
    static boolean fileSelceted = false;
    static String filePath = "";
    static String uRLPath = "";
    /**
     * Seven spaces put in front of every progress message to indent it inside the label.
     */
    static String statusSpace = "       ";
    public static String buildNumberFromBuild;
    /**
     * The only build number (compared ignoring case) that loadInitialData accepts. Any other
     * BUILD_NUMBER shows an error dialog and exits.
     */
    public static String applicableBuild = "12300";
    public static String logFileSavePath = "";
    public static String defaultErrorMessage = "Error occured while applying the patch. Please contact support";
    public static String rootDir;
    public static String fs;
	static PropertyResourceBundle resourceBundle = null;
	/**
	 * Assigned in the constructor. exitProcess sets it to null just before System.exit.
	 */
	static Logger logger = null;
    static
    {
    	// Runs once when the class loads, before any constructor, so the backup folder exists
    	// before a log copy is attempted.
    	fs = File.separator;
		rootDir = System.getProperty("user.dir");
    	// Turns backslashes into '/' so the suffix checks below work on any platform. Example:
    	// "C:\prod\bin" becomes "C:/prod/bin", ends in "bin", and becomes "C:/prod/bin/..".
    	rootDir=rootDir.replace( File.separatorChar, '/' );
		// When started from the bin or troubleshooting folder, step up to the product home
		if(rootDir.substring(rootDir.length() - 3, rootDir.length()).equals("bin") || (rootDir.length() > 15 && rootDir.substring(rootDir.length() - 15, rootDir.length()).equals("troubleshooting")))
		{
			rootDir = rootDir + "/..";
		}
		// The folder where exitProcess copies the log file. It is created here because nothing
		// else in this class creates it.
		logFileSavePath = rootDir + fs + ApplyPatchUtil.getInstance().patchBackupsHome;
		ApplyPatchUtil.getInstance().createDirectory(logFileSavePath);
    }

    /**
     * Creates new form ApplyConsolidatedPatch
     */
    public ApplyConsolidatedPatch() {
    	
        // One catch for Throwable covers the whole startup, so any failure, such as a bad font
        // entry, ends in the default error dialog and an exit.
        try
        {
            // Fetched first because every later step logs through it.
            logger = PatchLogger.getInstance().getLoggerInstance();
            // Created before any check that can fail, so those failures show a dialog instead of
            // only being logged.
            messageFrame = new JFrame();
            
            // Must follow getLoggerInstance, since debug level applies to the logger just
            // obtained.
            if(isDebugLog)
            	PatchLogger.getInstance().enableDebug();
            
            logger.log(Level.INFO, "\n*******************   Patch Process Started ***********************");
            // A look-and-feel failure is logged and startup continues. It must run before
            // initComponents, because components take their UIDefaults values when they are
            // created.
            try
            {
                changeLookAndFeel();
                logger.log(Level.FINER, "ApplyConsolidatedPatch - changeLookAndFeel Properties are updated ");
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                logger.log(Level.INFO, "ApplyConsolidatedPatch - Exception while changing LookAndFeel - ", ex);
            }
            // exitProcess calls System.exit, so when the server is running the form is never built
            // or shown.
            if(ApplyPatchUtil.getInstance().isServerRunning()){
            	logger.log(Level.INFO, "ApplyConsolidatedPatch - Server is running, Make sure all the java Process are killed and then try again ");
            	exitProcess(0);
            }

            initComponents();
            logger.log(Level.FINER, "ApplyConsolidatedPatch - Components are initialized..");
            // Uses the size set by pack() in initComponents. Example: a 1920x1080 screen and a
            // 470x300 frame give x=725 and y=390.
            Dimension scrSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
            int x = (scrSize.width - getWidth()) / 2;
            int y = (scrSize.height - getHeight()) / 2;
            super.setLocation(x, y);
            // The boolean result is not used here. loadInitialData shows its own error dialog and
            // exits on failure.
            loadInitialData();
                
        }
        catch(Throwable ex)
        {
        	logger.log(Level.INFO, "ApplyConsolidatedPatch - Exception Occoured ");
        	showErrorMessage(defaultErrorMessage, JOptionPane.ERROR_MESSAGE,true);
        }
    }
    /**
     * Writes fonts and a light grey background into the global UIDefaults table, so they apply to
     * components created afterwards in this JVM. Each font lookup calls getDefaultFont, so the
     * first call here triggers the XML parse.
     */
    public void changeLookAndFeel()
    {
        Color defaultBackground = new Color(223, 223, 223);
        UIDefaults defaults = UIManager.getDefaults();
        defaults.put("Label.font",getDefaultFont());
        defaults.put("OptionPane.font",getDefaultFont());
        defaults.put("Label.background", defaultBackground);
        defaults.put("Button.font",getDefaultFont());
        defaults.put("Button.background", defaultBackground);
        defaults.put("Panel.background", defaultBackground);
        defaults.put("MenuBar.background", defaultBackground);
        defaults.put("Menu.background", defaultBackground);
        defaults.put("MenuItem.background", defaultBackground);
        defaults.put("RadioButtonMenuItem.background", defaultBackground);
        defaults.put("CheckBoxMenuItem.background", defaultBackground);
        defaults.put("CheckBoxMenuItem.background", defaultBackground);
        defaults.put("CheckBox.background", defaultBackground);
        defaults.put("ComboBox.background", defaultBackground);
        defaults.put("RadioButton.background", defaultBackground);
        defaults.put("OptionPane.background", defaultBackground);
        defaults.put("ScrollPane.background", defaultBackground);
        defaults.put("ScrollBar.background", defaultBackground);
        defaults.put("Slider.background", defaultBackground);
        defaults.put("Viewport.background", defaultBackground);
        defaults.put("ToolBar.background", defaultBackground);
        defaults.put("ComboBox.disabledBackground", Color.white);
        defaults.put("ComboBox.disabledForeground", new Color(153, 153, 153));
        defaults.put("TabbedPane.background", defaultBackground);
        defaults.put("FileChooser.cancelButtonToolTipText", "Cancel");
    }
     /**
      * Parses the client parameters XML once and caches the font in defaultFont, so the many calls
      * from initComponents reuse one Font. It reads the DEFAULT_FONT attribute of the first
      * PARAMETERS element, written as family,style,size. Example: "Dialog,1,12" gives
      * Font("Dialog", Font.BOLD, 12), since style follows the Font constants 0 plain, 1 bold, 2
      * italic.
      */
     public Font getDefaultFont(){
		if(defaultFont==null){
			Document clientParamDocument = null;
			try
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// External entities are turned off so parsing the config file does not load
				// content from outside it.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder dbuilder = factory.newDocumentBuilder();
				 clientParamDocument = dbuilder.parse(new File(PatchFileConstants.CLIENT_PARAMETERS_CONF));
		    }
		    catch(Exception e) {
		    	e.printStackTrace();
		    	logger.log(Level.INFO, "ApplyConsolidatedPatch - getDefaultFont - Problem in parsing the client parameters file - ", e);
		    }
		    Element root = clientParamDocument.getDocumentElement();
		    Node parameterNode = root.getElementsByTagName("PARAMETERS").item(0);
		    Element parameterElem = (Element) parameterNode;
		    // DEFAULT_FONT is given as "family,style,size"
		    String fontString = parameterElem.getAttribute("DEFAULT_FONT");
		    // A missing token throws NoSuchElementException and a non-numeric style or size throws
		    // NumberFormatException. Neither is caught here, so they reach the caller; in the
		    // constructor that leads to the error dialog and exit.
		    StringTokenizer st = new StringTokenizer(fontString, ",");
		    String family = st.nextToken();
		    int style = Integer.parseInt(st.nextToken());
		    int size = Integer.parseInt(st.nextToken());
			defaultFont =  new Font(family,style,size);
		}
		return defaultFont;
     }

    /**
     * Main panel layout: previous-patch labels NORTH, patch-source area CENTER, buttons SOUTH. The
     * patch-source area holds the radio buttons NORTH, the swappable URL or browse panel CENTER
     * and the progress label SOUTH.
     */
    private void initComponents() {

        jRadioButtonGroup = new javax.swing.ButtonGroup();
        jPanelMain = new javax.swing.JPanel();
        jPanelApplyLable = new javax.swing.JPanel();
        jPanelPatchLayout = new javax.swing.JPanel();
        jPanelApplyButton = new javax.swing.JPanel();
        jPanelURL = new javax.swing.JPanel();
        jPanelBrowse = new javax.swing.JPanel();
        jPanelPatchInfo = new javax.swing.JPanel();
        jPanelSpace = new javax.swing.JPanel();
        jLabelPreviousPatchLabel = new javax.swing.JLabel();
        jLabelPreviousPatchName = new javax.swing.JLabel();
        jLabelPatchType = new javax.swing.JLabel();
        jRadiButtonUrl = new javax.swing.JRadioButton();
        jLabelBrowse = new javax.swing.JLabel();
        jLabelURL = new javax.swing.JLabel();
        jTextFieldURL = new javax.swing.JTextField();
        jTextFieldBrowsePath = new javax.swing.JTextField();
        jRadiButtonBrowse = new javax.swing.JRadioButton();
        jButtonBrowse = new javax.swing.JButton();
        jButtonApply = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JSeparator();

    
        // Closing the window ends the JVM straight away, without going through exitProcess.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Apply Consolidated Patch");
        setFont(getDefaultFont());
        setIconImage(Toolkit.getDefaultToolkit().getImage(rootDir+fs+"images"+fs+"logo16x16.png"));;
        setResizable(false);

        jPanelMain.setLayout(new java.awt.BorderLayout());
        jPanelMain.setFont(getDefaultFont());
        jPanelMain.setPreferredSize(new java.awt.Dimension(450, 270));
        jPanelApplyLable.setLayout(new java.awt.GridBagLayout());

        jPanelApplyLable.setFont(getDefaultFont());
        jPanelApplyLable.setPreferredSize(new java.awt.Dimension(518, 72));

        jLabelPreviousPatchLabel.setText("PREVIOUS PATCH :  ");
        jLabelPreviousPatchLabel.setFont(getDefaultFont().deriveFont(Font.PLAIN,14));
        // A new constraints object is made for each component so that settings like insets or
        // gridwidth from the previous one do not carry over.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 1;
        gridBagConstraints.ipady = 1;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 0);
        jPanelApplyLable.add(jLabelPreviousPatchLabel, gridBagConstraints);

        jLabelPreviousPatchName.setFont(getDefaultFont().deriveFont(Font.PLAIN,14));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 1;
        gridBagConstraints.ipady = 1;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jPanelApplyLable.add(jLabelPreviousPatchName, gridBagConstraints);

        jPanelMain.add(jPanelApplyLable, java.awt.BorderLayout.NORTH);

        jPanelPatchLayout.setLayout(new java.awt.BorderLayout());

        jPanelPatchLayout.setFont(getDefaultFont());

        jPanelPatchInfo.setLayout(new java.awt.GridBagLayout());

        jPanelPatchInfo.setFont(getDefaultFont());
        jPanelPatchInfo.setPreferredSize(new java.awt.Dimension(104, 70));

        jLabelPatchType.setText("PATCH BY :");
        jLabelPatchType.setFont(getDefaultFont().deriveFont( java.awt.Font.BOLD, 14));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 2, 5);
        jPanelPatchInfo.add(jLabelPatchType, gridBagConstraints);

        // The group makes URL and ZIP File exclusive. URL starts selected, which matches jPanelURL
        // being placed in CENTER below.
        jRadioButtonGroup.add(jRadiButtonUrl);

        jRadiButtonUrl.setFont(getDefaultFont());
        jRadiButtonUrl.setSelected(true);
        jRadiButtonUrl.setText("URL");
        jRadiButtonUrl.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonURLActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 10, 0, 5);
        jPanelPatchInfo.add(jRadiButtonUrl, gridBagConstraints);

        jRadioButtonGroup.add(jRadiButtonBrowse);

        jRadiButtonBrowse.setFont(getDefaultFont());
        jRadiButtonBrowse.setText("ZIP File");
        jRadiButtonBrowse.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonBrowseActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 3);
        jPanelPatchInfo.add(jRadiButtonBrowse, gridBagConstraints);

        jPanelPatchLayout.add(jPanelPatchInfo, java.awt.BorderLayout.NORTH);

        jPanelURL.setLayout(new java.awt.GridBagLayout());

        jPanelURL.setFont(getDefaultFont());

        jLabelURL.setFont(getDefaultFont());
        jLabelURL.setText("Patch URL");
        jLabelURL.setEnabled(true);
        
        // Kept in a field because the same object is passed again when the browse label is added
        // to jPanelBrowse.
        gridBagConstraintsLabelURL = new java.awt.GridBagConstraints();
        gridBagConstraintsLabelURL.gridx = 0;
        gridBagConstraintsLabelURL.gridy = 1;
        gridBagConstraintsLabelURL.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraintsLabelURL.weightx = 1.0;
        gridBagConstraintsLabelURL.weighty = 1.0;
        gridBagConstraintsLabelURL.insets = new java.awt.Insets(0,50,0,3);
        jPanelURL.add(jLabelURL, gridBagConstraintsLabelURL);

        jTextFieldURL.setFont(getDefaultFont());
        jTextFieldURL.setText("Enter Patch URL");
        jTextFieldURL.setEnabled(true);
        jTextFieldURL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextFieldURLActionPerformed(evt);
            }
        });
        gridBagConstraintsTextFieldURL = new java.awt.GridBagConstraints();
        gridBagConstraintsTextFieldURL.gridx = 1;
        gridBagConstraintsTextFieldURL.gridy = 1;
        gridBagConstraintsTextFieldURL.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraintsTextFieldURL.weightx = 4;
        gridBagConstraintsTextFieldURL.weighty = 1.0;
        gridBagConstraintsTextFieldURL.insets = new java.awt.Insets(0,3,0,3);
        jPanelURL.add(jTextFieldURL, gridBagConstraintsTextFieldURL);

        gridBagConstraintsRadioButtonBrowse = new java.awt.GridBagConstraints();
        gridBagConstraintsRadioButtonBrowse.gridx = 2;
        gridBagConstraintsRadioButtonBrowse.gridy = 1;
        gridBagConstraintsRadioButtonBrowse.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraintsRadioButtonBrowse.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraintsRadioButtonBrowse.weighty = 1.0;
        jPanelURL.add(jPanelSpace, gridBagConstraintsRadioButtonBrowse);

        jPanelBrowse.setLayout(new java.awt.GridBagLayout());

        jPanelBrowse.setFont(getDefaultFont());

        jLabelBrowse.setFont(getDefaultFont());
        jLabelBrowse.setText("Patch Path");
        jLabelBrowse.setEnabled(true);
        // jPanelBrowse is not added to any container here. jRadioButtonBrowseActionPerformed puts
        // it in place of jPanelURL.
        jPanelBrowse.add(jLabelBrowse, gridBagConstraintsLabelURL);

        jTextFieldBrowsePath.setFont(getDefaultFont());
        jTextFieldBrowsePath.setText("Enter Patch URL");
        jTextFieldBrowsePath.setEnabled(true);
        jTextFieldBrowsePath.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextFieldURLActionPerformed(evt);
            }
        });
        jPanelBrowse.add(jTextFieldBrowsePath, gridBagConstraintsTextFieldURL);

        // The icon path is resolved under rootDir, so it depends on the product-home step in the
        // static block.
        jButtonBrowse.setIcon(new ImageIcon(rootDir+fs+"images"+fs+"browse_add.png" ));
        jButtonBrowse.setToolTipText("Browse");
        jButtonBrowse.setEnabled(true);
        jButtonBrowse.setIconTextGap(0);
        jButtonBrowse.setMargin(new java.awt.Insets(1, 1, 1, 1));
        jButtonBrowse.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jButtonBrowseActionPerformed(evt);
            }
        });
        jPanelBrowse.add(jButtonBrowse, gridBagConstraintsRadioButtonBrowse);


        jTextFieldBrowsePath.setFont(getDefaultFont());
        jTextFieldBrowsePath.setText("Browse Patch Locally");
        jTextFieldBrowsePath.setEnabled(true);
        jTextFieldBrowsePath.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextFieldBrowseActionPerformed(evt);
            }
        });


        jPanelPatchLayout.add(jPanelURL, java.awt.BorderLayout.CENTER);
        
        // Bold 14 point, indented with statusSpace like every message updateProgress sets later.
        jLabelProgress.setFont(getDefaultFont().deriveFont(java.awt.Font.BOLD, 14));
        jLabelProgress.setText(statusSpace+"Progress Update");
        jLabelProgress.setEnabled(true);
        jPanelPatchLayout.add(jLabelProgress, java.awt.BorderLayout.SOUTH);
        
        jPanelMain.add(jPanelPatchLayout, java.awt.BorderLayout.CENTER);

        jPanelApplyButton.setLayout(new java.awt.GridBagLayout());

        jPanelApplyButton.setFont(getDefaultFont());
        jPanelApplyButton.setPreferredSize(new java.awt.Dimension(224, 50));

        jButtonApply.setFont(getDefaultFont());
        jButtonApply.setText("Apply");
        jButtonApply.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonApplyActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        // RELATIVE makes Apply and Cancel each take one cell in row 1, to the right of the spacer
        // in column 0.
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 3, 5);
        jPanelApplyButton.add(jButtonApply, gridBagConstraints);

        jButtonCancel.setFont(getDefaultFont());
        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 3, 5);
        jPanelApplyButton.add(jButtonCancel, gridBagConstraints);

        // The separator spans every column in row 0, above the buttons.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        jPanelApplyButton.add(jSeparator1, gridBagConstraints);

        // Weight 15 against 1 for each button gives the spacer most of the extra width, which
        // pushes Apply and Cancel to the right.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 15;
        jPanelApplyButton.add(jPanelSpace, gridBagConstraints);

        jPanelMain.add(jPanelApplyButton, java.awt.BorderLayout.SOUTH);
        getContentPane().add(jPanelMain, java.awt.BorderLayout.CENTER);

        // Sizes the frame from preferred sizes. The constructor's centring reads getWidth and
        // getHeight, so this must come first.
        pack();
    }
   

    /**
     * Reads the build details from about.properties and shows the previous patch.
     *
     * @return true if the installed build matches the applicable build
     */
    public boolean loadInitialData()
    {
    	// Returns true only when BUILD_NUMBER equals applicableBuild. On a mismatch or a bad
    	// properties file it shows an exiting dialog, so false is only returned when that dialog
    	// cannot be shown because messageFrame is null.
    	File aboutPropsPathFromBuild;
    	boolean isConfChangesNeeded = false;
    	Properties aboutPropsFromBuild;
    	try
    	{
    		aboutPropsPathFromBuild =  new File(PatchFileConstants.ABOUT_PROPERTIES);
    		if(!aboutPropsPathFromBuild.exists()){
    			logger.log(Level.INFO, "ApplyConsolidatedPatch - loadInitialData - aboutProps file not exist");
                showErrorMessage(defaultErrorMessage, JOptionPane.ERROR_MESSAGE,true);
                return false;
           }
    		aboutPropsFromBuild = ApplyPatchUtil.getInstance().getBuildNumberAndPatchReleaseDate(aboutPropsPathFromBuild);
            logger.log(Level.INFO, "ApplyConsolidatedPatch - loadInitialData - Build properties "+aboutPropsFromBuild);
    		// Needs at least two entries, and both BUILD_NUMBER and LAST_PATCH_UPDATE must be
    		// present.
    		if(aboutPropsFromBuild.size()<2 || (aboutPropsFromBuild.getProperty("BUILD_NUMBER")) == null || (aboutPropsFromBuild.getProperty("LAST_PATCH_UPDATE")) == null){
    			logger.log(Level.INFO, "ApplyConsolidatedPatch - loadInitialData - Problem in reading about.properties - aboutPropsFromBuild : "+aboutPropsFromBuild);
                showErrorMessage(defaultErrorMessage, JOptionPane.ERROR_MESSAGE,true);
                return false;
           }
    		buildNumberFromBuild = aboutPropsFromBuild.getProperty("BUILD_NUMBER");
    		logger.log(Level.INFO, "ApplyConsolidatedPatch - loadInitialData - Base Build Number - "+buildNumberFromBuild);
    		// Example: BUILD_NUMBER "12300" matches, so isConfChangesNeeded becomes true. "12200"
    		// shows the unsupported-version dialog, which exits.
    		if(buildNumberFromBuild!= null && !applicableBuild.equalsIgnoreCase(buildNumberFromBuild)){
    			logger.log(Level.INFO, "ApplyConsolidatedPatch - loadInitialData - Patch applied is not supported with this version.");
    			showErrorMessage("Patch applied is not supported with this version. Please contact support", JOptionPane.ERROR_MESSAGE,true);
    		}else if(buildNumberFromBuild!= null && applicableBuild.equalsIgnoreCase(buildNumberFromBuild)){
    			isConfChangesNeeded = true;
    		}
    		String patchversion = aboutPropsFromBuild.getProperty("LAST_PATCH_UPDATE");
    		// "UpToDate" means no patch has been applied yet, so the label shows "12300 Release"
    		// built from applicableBuild.
    		if("UpToDate".equals(patchversion)){
    			patchversion = applicableBuild+" Release";
    		}
    		
    		// Hands the parsed properties to the ApplyPatchUtil singleton before the label is
    		// updated.
    		ApplyPatchUtil.getInstance().setAboutPropsInBuild(aboutPropsFromBuild);
    		jLabelPreviousPatchLabel.setText(("PREVIOUS PATCH :  "+patchversion));
        }
        catch(Exception e){
        	e.printStackTrace();
        	logger.log(Level.INFO, "ApplyConsolidatedPatch - loadInitialData - Exception while loading loadInitialData.", e);
        	showErrorMessage("Problem in loading init data. Please contact support", JOptionPane.ERROR_MESSAGE,true);
        }
    	return isConfChangesNeeded;
    }

    private void jButtonBrowseActionPerformed(java.awt.event.ActionEvent evt) {
    	// The chooser opens at the product home and accepts one file with a zip or ZIP extension.
    	// filePath and fileSelceted change only on approval, so cancelling keeps the earlier
    	// choice.
    	chooser = new JFileChooser(rootDir);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileNameExtensionFilter filter = new FileNameExtensionFilter("ZIP FILES", "zip", "ZIP");
        chooser.setFileFilter(filter);
        chooser.setMultiSelectionEnabled(false);
        int returnVal = chooser.showOpenDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
        	File file = chooser.getSelectedFile();
        	jTextFieldBrowsePath.setText(file.getPath());
        	fileSelceted = true;
        	filePath = file.getPath();
           }
        }

    private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {
    	// Same exit path as the error dialogs, so the log is copied before the JVM ends.
    	exitProcess(0);
    }

    /**
     * Swaps the browse panel out for the URL panel. revalidate lays out the container again after
     * the remove and add, and repaint clears what the removed panel drew.
     */
    private void jRadioButtonURLActionPerformed(java.awt.event.ActionEvent evt) {                                          
    	jPanelPatchLayout.remove(jPanelBrowse);
    	jPanelPatchLayout.add(jPanelURL, java.awt.BorderLayout.CENTER);
    	jPanelPatchLayout.revalidate();  
    	jPanelPatchLayout.repaint();
    	// Puts the last chosen path back in the browse field. Before any file has been chosen,
    	// filePath is "" and the field ends up empty.
    	jTextFieldBrowsePath.setText(filePath);
    	fileSelceted = false;
    }

    /**
     * Mirror of the URL handler: shows the browse panel in CENTER and clears fileSelceted while
     * keeping filePath.
     */
    private void jRadioButtonBrowseActionPerformed(java.awt.event.ActionEvent evt) {                                          
    	jPanelPatchLayout.remove(jPanelURL);
    	jPanelPatchLayout.add(jPanelBrowse, java.awt.BorderLayout.CENTER);
    	jPanelPatchLayout.revalidate();  
    	jPanelPatchLayout.repaint();
    	jTextFieldBrowsePath.setText(filePath);
    	fileSelceted = false;
    }

    private void jTextFieldBrowseActionPerformed(java.awt.event.ActionEvent evt) {
    }    

    private void jTextFieldURLActionPerformed(java.awt.event.ActionEvent evt) {
    } 

    private void jButtonApplyActionPerformed(java.awt.event.ActionEvent evt) {
    	logger.log(Level.FINER, "ApplyConsolidatedPatch - Apply - Apply patch method Invocked");
    	String patchFilePathorURL = "";
    	boolean isURL = false;
    	// URL starts selected and clicking a button in the group never clears the selection, so in
    	// normal use one of the two branches runs.
    	if(jRadiButtonBrowse.isSelected()){
    		// Blocks only when no file is flagged and no path is stored. A file chosen before
    		// switching radios still passes, because the switch resets fileSelceted but keeps
    		// filePath.
    		if(!fileSelceted && "".equals(filePath)){
    			logger.log(Level.INFO, "ApplyConsolidatedPatch - Apply - File Not selected - Please Choose the Patch ZIP file");
    			// needtoExit is false, so closing the dialog returns the user to the form to try
    			// again.
    			showErrorMessage("Please Choose the Patch ZIP file", JOptionPane.ERROR_MESSAGE,false);
    			return;
    		}
    		patchFilePathorURL = filePath;
    		isURL = false;
    		logger.log(Level.INFO, "ApplyConsolidatedPatch - Appling Patch using Patch ZIP File");
    	}else if(jRadiButtonUrl.isSelected()){
    		uRLPath = jTextFieldURL.getText();
    		// The only URL check is a case-insensitive "zip" ending. "patch.ZIP" passes, while the
    		// default "Enter Patch URL" text is rejected.
    		if(!uRLPath.toLowerCase().endsWith("zip")){
    			logger.log(Level.INFO, "ApplyConsolidatedPatch - Apply - File Not selected - Please Enter proper zip URL");
        		showErrorMessage("Please Enter proper Patch URL", JOptionPane.ERROR_MESSAGE,false);
        		return;
        	}
    		patchFilePathorURL = uRLPath;
    		isURL = true;
    		logger.log(Level.INFO, "ApplyConsolidatedPatch - Appling Patch using Patch URL");
    	}
    	// The source string and the isURL flag go to ApplyPatchUtil, which takes over the rest of
    	// the work.
    	ApplyPatchUtil.getInstance().applyPatch(patchFilePathorURL,isURL);
    }
    
    /**
     * Static so other classes can lock the button without a frame reference. It needs
     * initComponents to have created jButtonApply.
     */
    public static void disableApplyButten(){
    	jButtonApply.setEnabled(false);
    }
    
    public static void enableApplyButten(){
    	jButtonApply.setEnabled(true);
    }
    
    /**
     * A null message is ignored and the previous text stays. paintImmediately repaints at once, so
     * the text appears even while the event thread is busy with the patch work.
     */
    public static void updateProgress(String progressMessage)
    {
    	if(progressMessage != null)
    	{
    		jLabelProgress.setText(statusSpace+progressMessage);
    		jLabelProgress.paintImmediately(jLabelProgress.getVisibleRect());
    	}
    }

    /**
     * Shows a message dialog and optionally ends the process afterwards.
     * @param msg message text
     * @param msgInt JOptionPane message type
     * @param needtoExit exit the process after the dialog is closed
     */
    public static void showErrorMessage(String msg, int msgInt,boolean needtoExit) {
        // With no messageFrame the message is only logged, and no exit happens even when
        // needtoExit is true.
        if(messageFrame == null){
        	logger.log(Level.INFO, "showErrorMessage - messageFrame is null "+msg+" "+msgInt);
        }else{
        			try{
        				logger.log(Level.INFO, "showErrorMessage - "+msg+" "+msgInt);
        				// The dialog is modal, so an exit requested by needtoExit happens only
        				// after the user closes it.
        				JOptionPane.showMessageDialog(messageFrame, msg, "ManageEngine OpManager", msgInt);
        				if(needtoExit){
        					exitProcess(0);
        				}
        			}catch(Exception e)
        			{
        				logger.log(Level.INFO, "showErrorMessage - "+msg+" "+msgInt);
        			}
        }
    }
    
    /**
     * The end banner is logged before the log is copied from the product home into
     * logFileSavePath. deleteOnExit then removes the source file when the JVM stops, leaving only
     * the copy in the backup folder.
     */
    private static void exitProcess(int exitCode){
    	String logFileName =  PatchLogger.getInstance().getLogFileName();
    	String logsFileSrc = rootDir+fs+logFileName;
    	String logsFileDest = logFileSavePath+fs+logFileName;
    	logger.log(Level.INFO, "Log File placed in -"+logsFileDest);
		logger.log(Level.INFO, "\n*******************   Patch Process Ended ***********************");
    	ConfFileChanges.getInstance().copy( logsFileSrc, logsFileDest, false);
		logger = null;
		File logsSrcFile = new File(logsFileSrc);
		logsSrcFile.deleteOnExit();
    	System.exit(exitCode);
    }

    /**
     * Only "-debug" is recognised. It must be read before the frame is constructed, because the
     * constructor reads isDebugLog once. Other arguments are ignored.
     */
    public static void main(String[] args)
    {
        try
        { 
              for (int i = 0; i < args.length; i++)
                {
                  if ("-debug".equals(args[i]))
                  {
                	  isDebugLog = true;
                	  break;
                  }
               }
              ApplyConsolidatedPatch dbm = new ApplyConsolidatedPatch();
                // If startup failed, the constructor has already exited the JVM, so this line is
                // not reached.
                dbm.setVisible(true);   
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

}
