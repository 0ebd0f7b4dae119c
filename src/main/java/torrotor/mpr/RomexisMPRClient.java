/*
 * Runs a headless 3D MPR (multiplanar reconstruction) renderer as a separate process for one image
 * and serves it to remote clients over RMI. main parses key=value arguments, redirects the
 * standard streams, builds the client, binds it in an SSL RMI registry and then spends the main
 * thread draining the event queue. The constructor opens the server session, loads settings and
 * the image into an Img3DModule, and keeps its VoxelCubeUI. Remote callers push touch-style events
 * through receiveEvent into a small bounded queue and register listeners. handleEventQueue turns
 * each event into view changes and pushes the resulting rendered or slice images to every
 * listener.
 */
package torrotor.mpr;

import java.awt.Point;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JFrame;

import org.apache.commons.io.output.NullOutputStream;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

import belsatec.client.RxConnection;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.iadmin.ILocalSettingsPanel;
import belsatec.iadmin.IUserAdminPanel;
import belsatec.imodule.IRxAppListener;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.localunit.LocalUnit;
import belsatec.uikit.RenderInit;

import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.ui.VoxelCubeUI;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RomexisVersion;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;
import ralradex.typesg.LocalSetting;

import valroro.iserver.IDicomProxy;
import valroro.types.CWorklistEntry;

import evronia.iserver.IDentalRecordProxy;

import sellemex.iclient.IHeadlessClientListener;
import sellemex.iclient.IMPRClient;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.MPREvent;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import zendania.iserver.IRomexisProxy;
import zendania.iserver.IRomexisSession;
import zendania.rmissl.RMISSLClientSocketFactory;
import zendania.rmissl.RMISSLServerSocketFactory;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

import ixdanex.iserver.ISchedulerProxy;

/**
 *
 * Started with main method with key=value parameters:
 * <p>image_id Image id from imagebase</p>
 * <p>rmi_port [optional] Port of the MPR client registry, default 42424</p>
 * <p>server_host [optional] Romexis server host, default localhost</p>
 * <p>server_port [optional] Rmi ui server port, default 1099</p>
 * <p>dev_env [optional] Redirects system streams to log files</p>
 *
 */
public class RomexisMPRClient extends UnicastRemoteObject implements IMPRClient, IRxApplication {

    /**
     * Static so that main, the log-file names, the registry name and initSession all share it; it
     * stays -1 only until main parses image_id.
     */
    private static int m_CurrentImageId = -1;
    private static String m_RomexisServerHostname;
    private static Integer m_RomexisServerPort;
    private static int m_DefaultPort = 42424;
    private static Registry m_RmiRegistry;
    private JFrame mainFrame;
    public Img3DModule m_Img3dModule;
    private IBaseProxy m_BaseProxy;
    private IImagingProxy m_ImagingProxy;
    private IResourceProxy m_ResourceProxy;
    private CImage m_CurrentImage;
    private CLocalSettings m_CLocalSettings;
    private Device m_ClientDevice;
    private LinkedList<GlobalSetting> m_GlobalSettings;
    private LinkedList<IHeadlessClientListener> m_listeners;
    private VoxelCubeUI m_VoxelCubeUI;
    /**
     * Start point of the current gesture on the rendered view. It is set by the first drag or
     * rotate event and kept for later events of that gesture. A RELEASE on the rendered view
     * clears it, and so does any event on a slice view.
     */
    private Point m_Anchor;
    /**
     * Chosen per event by setExtraParamsToAdapter and read by every getMPRImage call made for that
     * event: true for continuous events and zoom, false otherwise.
     */
    private boolean doJPG;
    private RxConnection m_rxConnection;
    static Logger logger = Logger.getLogger(RomexisMPRClient.class);

    /**
     * Bounded to 4 in the constructor. RMI threads fill it through receiveEvent, and the main
     * thread drains it in handleEventQueue, so events are handled one at a time in arrival order.
     */
    private LinkedBlockingQueue<MPREvent> m_EventQueue;

    /**
     * Order matters: arguments are parsed first, then the streams are redirected (their file names
     * need the image id), then the client is built, then it is bound. handleEventQueue never
     * returns, so the process stays alive serving events.
     */
    public static void main(String[] args) {

        // The Java 3D scene is drawn over the ray-traced rendering, so its off-screen background
        // must stay transparent.
        System.setProperty("j3d.transparentOffScreen", "true");
        // Sets up a console appender on the log4j root logger so that the debug dump of system
        // properties below is actually emitted.
        BasicConfigurator.configure();

        Properties props = System.getProperties();
        Enumeration enumx = props.keys();
        while (enumx.hasMoreElements()) {

            String key = (String) enumx.nextElement();
            String value = (String) props.get(key);

            logger.debug(key + ": " + value);
        }

        //without image id mpr makes no sense
        boolean devEnv = false;
        // Ports and hosts fall back to 42424, localhost and 1099 when their keys are absent; keys
        // are matched lower-cased by argsToMap.
        int port = m_DefaultPort;
        HashMap<String, String> argsMap = argsToMap(args);

        // Only a present image_id lets the process go on; without it main logs and returns before
        // any stream redirection or RMI setup.
        if (argsMap.get("image_id") != null) {
            m_CurrentImageId = Integer.parseInt(argsMap.get("image_id"));
        } else {
            logger.fatal("Mandatory parameter image_id is missing, no sense to create MPRClient");
            return;
        }
        if (argsMap.get("rmi_port") != null) {
            port = Integer.parseInt(argsMap.get("rmi_port"));
        }
        if (argsMap.get("server_host") != null) {
            m_RomexisServerHostname = argsMap.get("server_host");
        } else {
            m_RomexisServerHostname = "localhost";
        }
        if (argsMap.get("server_port") != null) {
            m_RomexisServerPort = Integer.parseInt(argsMap.get("server_port"));
        } else {
            m_RomexisServerPort = 1099;
        }
        if (argsMap.get("dev_env") != null) {
            devEnv = true;
            logger.info("DEV MODE ENABLED FROM romexis_server.properties");
        }

        // Outside dev mode this discards all System.out and System.err output, so only the
        // logger's output remains.
        handleSystemStreams(devEnv);

        try {
            logger.info("Starting MPR Client 3D");

            // Constructing the client opens the server session and loads the image; if that fails,
            // the RemoteException lands in the catch below and the registry is never created.
            RomexisMPRClient client = new RomexisMPRClient();

            // The registry is created in this process with SSL socket factories, so callers must
            // reach it with matching SSL sockets on the given port.
            m_RmiRegistry = LocateRegistry.createRegistry(port,
                    new RMISSLClientSocketFactory(),
                    new RMISSLServerSocketFactory());
            // The bound name carries the image id, e.g. image_id=57 binds as MPR3D_57, which lets
            // several MPR processes for different images coexist on different ports.
            m_RmiRegistry.bind("MPR3D_" + m_CurrentImageId, client);
            logger.info("MPR client listening " + port);
            logger.debug("MPR client bind to registry MPR3D_" + port);
            client.handleEventQueue();

        } catch (Exception ex) {
            // If the registry was never created, shutDown's lookup fails on the null registry and
            // is only logged, and exit code 1 still follows.
            shutDown();
            logger.error("Failed to create MPR client", ex);
            System.exit(1);
        }
    }

    /**
     * Redirect out and err print streams to file or to /dev/null if not in
     * dev environment
     *
     * @param devEnvironment
     */
    private static void handleSystemStreams(boolean devEnvironment) {

        // Dev mode writes to mpr_<id>_out.log and mpr_<id>_err.log in the working directory. Each
        // FileOutputStream is opened without append, so every start overwrites the previous run's
        // output.
        if (devEnvironment) {

            try {

                File systemOut = new File("mpr_" + m_CurrentImageId + "_out.log");
                if (!systemOut.exists()) {
                    systemOut.createNewFile();
                }

                File systemErr = new File("mpr_" + m_CurrentImageId + "_err.log");
                if (!systemErr.exists()) {
                    systemErr.createNewFile();
                }

                FileOutputStream fos = new FileOutputStream(systemOut);
                FileOutputStream fes = new FileOutputStream(systemErr);
                BufferedOutputStream bufferedOut = new BufferedOutputStream(fos);
                BufferedOutputStream bufferedErr = new BufferedOutputStream(fes);

                // The autoflush flag makes println calls flush through the buffer, so lines appear
                // in the files without waiting for the buffer to fill.
                System.setOut(new PrintStream(bufferedOut, true));
                System.setErr(new PrintStream(bufferedErr, true));

                logger.debug("Redirected system out " + systemOut.getAbsolutePath());
                logger.debug("Redirected system err " + systemErr.getAbsolutePath());

            } catch (FileNotFoundException ex) {
                logger.error("Failed to redirect system streams to file", ex);
            } catch (IOException io) {
                logger.error("Failed to print system streams to file", io);
            }

        } else {
            logger.info("Redirected client's system streams to /dev/null or NUL:");
            // NullOutputStream discards every byte, so library output to the standard streams is
            // silently dropped rather than written anywhere.
            System.setOut(new PrintStream(new NullOutputStream()));
            System.setErr(new PrintStream(new NullOutputStream()));
        }

    }

    /**
     * Parses string key-value pairs to map<br> if string has no equal sign
     * value is empty string
     * @param rawArgs
     * @return
     */
    private static HashMap<String, String> argsToMap(String[] rawArgs) {

        // Returns an empty map for null input, so main then reports the missing image_id.
        HashMap<String, String> argMap = new HashMap<>();

        if (rawArgs == null) {
            return argMap;
        }

        for (String string : rawArgs) {
            // Only the first two pieces are used. For example, "image_id=57" gives image_id→"57",
            // while "a=b=c" keeps only "b". "dev_env" and "key=" both map to "" because split
            // drops trailing empty pieces. A repeated key keeps its last value.
            String[] keyVal = string.split("=");
            if (keyVal.length > 1) {
                // Keys are lower-cased but values keep their case, so "Server_Host=MyHost" is
                // found as server_host with value MyHost.
                argMap.put(keyVal[0].toLowerCase(), keyVal[1]);
            } else {
                argMap.put(keyVal[0].toLowerCase(), "");
            }
        }
        return argMap;
    }

    /**
     * Removes the registry entry for this image and then force-unexports the object, so pending
     * calls are not waited for; any failure along the way is only logged.
     */
    private static void shutDown() {

        try {

            Remote obj = m_RmiRegistry.lookup("MPR3D_" + m_CurrentImageId);
            m_RmiRegistry.unbind("MPR3D_" + m_CurrentImageId);
            if (obj instanceof UnicastRemoteObject) {
                UnicastRemoteObject.unexportObject(obj, true);
            }
        } catch (Exception ex) {
            logger.error("Failed to shutdown MPR client", ex);
        }
    }

    /**
     * The UnicastRemoteObject super constructor exports this object before the body runs. Later,
     * main only has to bind it.
     */
    public RomexisMPRClient() throws RemoteException {
        m_listeners = new LinkedList<>();
        // Capacity 4 is what receiveEvent checks with remainingCapacity before adding.
        m_EventQueue = new LinkedBlockingQueue<>(4);
        doJPG = false;

        // When session init fails, construction ends here and main's catch ends the program.
        if (!this.initSession()) {
            logger.info("Failed to init MPR Client");
            throw new RemoteException("Failed to init MPR Client");
        }

        // m_Img3dModule is created inside initSession, so this line must come after it.
        m_VoxelCubeUI = m_Img3dModule.getVoxelCubeUI();
    }

    /**
     * Reads global settings for later use
     */
    private void initGlobalSettings() {

        logger.debug("Initializing global settings");

        try {
            // The list is both kept in the field and handed to RxSettings, which makes it
            // available statically to code that reads global settings.
            m_GlobalSettings = m_BaseProxy.selectGlobalSettings();
            RxSettings.setGlobalSettings(m_GlobalSettings);
        } catch (Exception ex) {
            logger.error("Failed to init global settings: ", ex);
        }
    }

    /**
     * Builds the connection with ap server
     * @return
     */
    private boolean initSession() {

        logger.debug("Initializing MPR client session");

        try {
            // The rendering environment is initialised before any connection is made, ahead of the
            // module creation further down.
            RenderInit init = new RenderInit();
            init.init(0);

            RxTools.installSecurityManager();
            logger.info("server " + m_RomexisServerHostname + " port " + m_RomexisServerPort);

            String clientWorkStationName = RxTools.getClientName();

            // Connects with the host and port parsed in main; the port travels as a string, e.g.
            // 1099 becomes "1099".
            m_rxConnection = new RxConnection(m_RomexisServerHostname,
                    Integer.toString(m_RomexisServerPort), clientWorkStationName);

            if (m_rxConnection == null) {
                return false;
            }
            IRomexisSession session = m_rxConnection.getSession();

            if (session != null) {

                // All three proxies come from the same session; the IRxApplication getters below
                // return them to whoever asks.
                m_BaseProxy = (IBaseProxy) session.getProxy(IBaseProxy.class);
                m_ImagingProxy = (IImagingProxy) session.getProxy(IImagingProxy.class);
                m_ResourceProxy = (IResourceProxy) session.getProxy(IResourceProxy.class);

                RomexisVersion clientVersion = new RomexisVersion();
                RomexisVersion serverVersion = m_BaseProxy.getServerVersion();

                // Any mismatch between the local and server versions is thrown as an Exception,
                // which the outer catch turns into a false result and thus a failed construction.
                if (!clientVersion.isEqual(serverVersion)) {
                    String errMsg = "Romexis Version conflict.\n" + "Client Version: " + clientVersion + "\n" + "Server Version: " + serverVersion;
                    logger.info(errMsg);
                    throw new Exception(errMsg);
                }

                if (clientWorkStationName != null && clientWorkStationName.length() > 0) {

                    try {
                        // Registers this workstation by name; on failure the device stays null and
                        // the error is only logged.
                        m_ClientDevice = m_ResourceProxy.setClientName(clientWorkStationName);
                    } catch (Throwable th) {
                        logger.error("Failed to register clientname to server: " + clientWorkStationName, th);
                    }

                    try {
                        LocalSetting lSettingTemplate = new LocalSetting();
                        // If registration failed, m_ClientDevice is null and this call throws; the
                        // catch logs it and the empty settings below are used instead.
                        lSettingTemplate.setClientWsID(m_ClientDevice.getDeviceID());
                        LinkedList<LocalSetting> localSettings = m_BaseProxy.selectLocalSettings(lSettingTemplate);
                        m_CLocalSettings = new CLocalSettings(localSettings);
                    } catch (Throwable th) {
                        logger.error("Failed to get local settings from database", th);
                    }
                }

                // Guarantees a non-null settings object for getLocalSettings, even when the client
                // name is empty or the database lookup failed.
                if (m_CLocalSettings == null) {
                    m_CLocalSettings = new CLocalSettings(null);
                }

                initGlobalSettings();

                // The module is made once the settings are read: its init reads them (3D
                // rendering is local setting 9).
                m_Img3dModule = new Img3DModule();
                // The module is switched to MPR-client mode before initModule, receives this
                // object as its application, and builds its UI before an image is set.
                m_Img3dModule.setMPRClient(true);
                m_Img3dModule.initModule(this);
                m_Img3dModule.createUI();
                // A missing image is only logged; the module still receives the null image and
                // session init still reports success.
                m_CurrentImage = getCImage(m_CurrentImageId);
                if (m_CurrentImage == null) {
                    logger.info("Failed to get image " + m_CurrentImageId);
                }
                m_Img3dModule.setCImage(m_CurrentImage, false);
            }
        } catch (Exception ex) {
            logger.error("Failed to init MPR session ", ex);
            return false;
        }

        logger.debug("Session init done");

        return true;
    }

    /**
     * Builds a mouse-like action from a touch-style event: every event carries its x/y point, and
     * the gesture type picks which button flags are set.
     */
    private UserActionAdapter mprEventToUserActionAdapter(MPREvent event) {
        UserActionAdapter userActionAdapter = new UserActionAdapter();

        userActionAdapter.setPoint(event.getX(), event.getY());
        // A null type yields an adapter with only the point set instead of throwing here.
        if (event.getType() == null) {
            logger.warn("Can't convert null type MPR event to UserActionAdapter");
            return userActionAdapter;
        }

        switch (event.getType()) {
            case ONE_FINGER_DRAG:
                userActionAdapter.setLeftDown(true);
                break;
            case TWO_FINGER_DRAG:
                userActionAdapter.setLeftDown(true);
                break;
            case THREE_FINGER_DRAG:
                userActionAdapter.setLeftDown(true);
                userActionAdapter.setAltDown(true);
                break;
            case ROTATE:
                userActionAdapter.setRightDown(true);
                break;
            case TWO_FINGER_TAP:
                userActionAdapter.setLeftDown(true);
                break;

            case ONE_FINGER_TAP:
                userActionAdapter.setLeftDown(true);
                break;
            case ZOOM:
                // Zoom direction is encoded in the point rather than in coordinates. A negative
                // move amount gives (-1,-1) and a positive one gives (1,1). A zero amount keeps
                // the event's own x/y.
                if (event.getMoveAmount() < 0) {
                    userActionAdapter.setPoint(-1, -1);
                } else if (event.getMoveAmount() > 0) {
                    userActionAdapter.setPoint(1, 1);
                }
                userActionAdapter.setLeftDown(true);
                userActionAdapter.setAltDown(true);
                break;
        }

        return userActionAdapter;
    }

    public CImage getCImage(int imageId) throws RemoteException {

        CImage retImg = null;
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setImageID(imageId);
        // The module's CT image list is replaced by an empty one before every read.
        m_Img3dModule.m_CTImages = new LinkedList<ImageInfo>();

        try {
            retImg = m_Img3dModule.readImageFromDB(imageInfo);
        } catch (Exception ex) {
            // Remote failures reach the caller as RemoteException; any other failure is logged and
            // turned into a null result.
            if (ex instanceof RemoteException) {
                throw (RemoteException) ex;
            }
            logger.error("Failed to get image " + imageId, ex);
            return null;
        }
        if (retImg == null) {
            logger.error("Failed to read image " + imageId + " from DB");
        }

        return retImg;
    }

    /**
     * Single and double taps count as taps; a null type counts as no tap rather than throwing.
     */
    private boolean isTapEvent(MPREvent event) {
        if (event.getType() == null) {
            return false;
        }
        switch (event.getType()) {
            case TWO_FINGER_TAP:
            case ONE_FINGER_TAP:
            case ONE_FINGER_DOUBLE_TAP:
                return true;
            default:
                return false;
        }
    }

    private void sendImageToListeners(MPREvent.MPRImageType type, byte[] imBytes) throws RemoteException {
        // A null or empty image is skipped, so listeners never receive an empty array.
        if (imBytes == null || imBytes.length == 0) {
            logger.debug("Image array " + type + " is empty, skip sending");
            return;
        }
        // Listeners are called in registration order; a RemoteException from one stops the rest
        // and goes up to handleEventQueue, which logs it.
        for (IHeadlessClientListener listener : m_listeners) {
            listener.receiveImage(type, imBytes);
        }
    }

    @Override
    public void receiveEvent(MPREvent event) throws RemoteException {
        // When the queue already holds 4 events, the two oldest are taken out before the new one
        // is added. For example, 4 waiting events become 2, and after the add there are 3, so add
        // does not hit the capacity limit.
        if (m_EventQueue.remainingCapacity() == 0) {
            try {
                m_EventQueue.take(); //drop old event
                m_EventQueue.take(); //drop old event
                logger.debug("Queue full, dropping 2 events");
            } catch (InterruptedException ex) {
                logger.error("Failed to remove old events from queue", ex);
            }

        }
        m_EventQueue.add(event);
        logger.debug("Added event to queue: " + event + ". Queue size is now " + m_EventQueue.size());
    }

    /**
     * Handle the rmi events from queue
     */
    private void handleEventQueue() {

        // The controller is read once, since m_VoxelCubeUI is fixed after construction.
        ActionController controller = m_VoxelCubeUI.getController();

        logger.debug("Start queue handler");

        // m_EventQueue is assigned only in the constructor, so this loop keeps running until the
        // process exits; take blocks the main thread while the queue is empty.
        while (m_EventQueue != null) {

            // Every exception from one event is caught and logged inside the loop, so a failing
            // event does not stop later ones.
            try {
                MPREvent rmiEvent = m_EventQueue.take();

                UserActionAdapter userActionAdapter = mprEventToUserActionAdapter(rmiEvent);

                logger.debug(rmiEvent);

                // An event on any slice view ends a rendered-view gesture, so the next rendered
                // drag starts with a fresh anchor.
                if (rmiEvent.getImageType() != MPREvent.MPRImageType.REND) {
                    m_Anchor = null;
                }
                MPREvent.MPRImageType imageType = rmiEvent.getImageType();

                // Cube edit mode is turned on only for VOLUME-mode events and off for every other
                // mode, and this is set again before each event.
                controller.setCubeEditMode(m_VoxelCubeUI.getUIKey(),
                        rmiEvent.getMode() == MPREvent.MPRMode.VOLUME, 0);

                //set extra params to adapter
                setExtraParamsToAdapter(rmiEvent, userActionAdapter);

                switch (rmiEvent.getType()) {

                    case RESET:
                        m_Img3dModule.onResetView();
                        sendAllImagesToListeners(userActionAdapter);
                        break;
                    case ONE_FINGER_DRAG:

                        // Rendered-view drags produce only a new rendered image; slice-view drags
                        // change that slice and resend only that one slice.
                        if (imageType == MPREvent.MPRImageType.REND) {
                            // The first drag point of a gesture becomes the anchor, and later
                            // drags render relative to it until a release or a slice event clears
                            // it.
                            if (m_Anchor == null) {
                                m_Anchor = userActionAdapter.getPoint();
                            }
                            sendImageToListeners(MPREvent.MPRImageType.REND, m_VoxelCubeUI.getMPRRendImage(userActionAdapter, m_Anchor));

                        } else {
                            m_VoxelCubeUI.handleMPRAction(getCubeOrientation(imageType), userActionAdapter);
                            sendImageToListeners(imageType, m_VoxelCubeUI.getMPRImage(getCubeOrientation(imageType), doJPG));
                        }
                        break;
                    case TWO_FINGER_DRAG:
                        //joo ei ladata uudelleen kuvaa
                        m_VoxelCubeUI.moveMPRLayer(getCubeOrientation(imageType), rmiEvent.getMoveAmount());
                        sendImageToListeners(imageType, m_VoxelCubeUI.getMPRImage(getCubeOrientation(imageType), doJPG));
                        break;
                    case ONE_FINGER_TAP:
                        // A tap on the rendered view does nothing; a tap on a slice resends all
                        // three slice images, not only the tapped one.
                        if (imageType != MPREvent.MPRImageType.REND) {
                            m_VoxelCubeUI.handleMPRAction(getCubeOrientation(imageType), userActionAdapter);
                            sendSliceImagesToListeners();
                        }
                        break;
                    case TWO_FINGER_TAP:
                        // The tap steps exactly one layer: a negative move amount gives -1, while
                        // zero or positive gives +1.
                        int dir = 1;
                        if (rmiEvent.getMoveAmount() < 0) {
                            dir = -1;
                        }
                        m_VoxelCubeUI.moveMPRLayer(getCubeOrientation(imageType), dir);
                        sendSliceImagesToListeners();
                        break;

                    case THREE_FINGER_DRAG:
                        if (imageType == MPREvent.MPRImageType.REND) {
                            if (m_Anchor == null) {
                                m_Anchor = userActionAdapter.getPoint();
                            }

                            sendImageToListeners(MPREvent.MPRImageType.REND, m_VoxelCubeUI.getMPRRendImage(userActionAdapter, m_Anchor));
                        } else {
                            m_VoxelCubeUI.handleMPRAction(getCubeOrientation(imageType), userActionAdapter);
                            sendImageToListeners(imageType, m_VoxelCubeUI.getMPRImage(getCubeOrientation(imageType), doJPG));
                        }
                        break;
                    case ROTATE:
                        if (imageType == MPREvent.MPRImageType.REND) {
                            if (m_Anchor == null) {
                                m_Anchor = userActionAdapter.getPoint();
                            }
                            sendImageToListeners(MPREvent.MPRImageType.REND, m_VoxelCubeUI.getMPRRendImage(userActionAdapter, m_Anchor));
                        } else {
                            m_VoxelCubeUI.handleMPRAction(getCubeOrientation(imageType), userActionAdapter);
                            sendImageToListeners(imageType, m_VoxelCubeUI.getMPRImage(getCubeOrientation(imageType), doJPG));
                        }
                        break;
                    case RELEASE:
                        if (imageType == MPREvent.MPRImageType.REND) {
                            // The final rendered image still uses the anchor of the gesture, and
                            // only after that is the anchor cleared.
                            sendImageToListeners(MPREvent.MPRImageType.REND, m_VoxelCubeUI.getMPRRendImage(userActionAdapter, m_Anchor));
                            m_Anchor = null;
                        } else {

                            m_VoxelCubeUI.handleMPRAction(getCubeOrientation(imageType), userActionAdapter);
                            sendSliceImagesToListeners();
                        }
                        break;
                    // Brightness/contrast here goes through the action adapter for one view and
                    // resends only that view.
                    case BRIGHTNESS_CONTRAST: {
                        m_VoxelCubeUI.adjustBrightnessAndContrast(getCubeOrientation(imageType), userActionAdapter);
                        sendImageToListeners(imageType, m_VoxelCubeUI.getMPRImage(getCubeOrientation(imageType), doJPG));

                    }
                    break;
                    case ZOOM:

                        m_VoxelCubeUI.handleMPRAction(getCubeOrientation(imageType), userActionAdapter);
                        sendImageToListeners(imageType, m_VoxelCubeUI.getMPRImage(getCubeOrientation(imageType), doJPG));

                        break;
                    case OPEN_IMAGE: {
                        // The client's view size sets the slice panel size before the controller
                        // is told of the resize and the view is reset. After that all four images
                        // are sent.
                        m_VoxelCubeUI.setSlicePanelsSize(rmiEvent.getWidth(), rmiEvent.getHeight());
                        controller.panelResized(m_VoxelCubeUI.getUIKey());
                        m_Img3dModule.onResetView();

                        sendAllImagesToListeners(userActionAdapter);
                    }
                    break;
                    case BRIGHTNESS: {

                        if (imageType == MPREvent.MPRImageType.REND) {
                            // Rendered-view brightness changes only the rendered image, which is
                            // resent with the current anchor.
                            m_VoxelCubeUI.adjustRendBrightness(rmiEvent.getMoveAmount());
                            sendImageToListeners(MPREvent.MPRImageType.REND, m_VoxelCubeUI.getMPRRendImage(userActionAdapter, m_Anchor));
                        } else {
                            m_VoxelCubeUI.adjustBrightness(rmiEvent.getMoveAmount());

                            // The slice branch waits in 200 ms steps until all slices report the
                            // same brightness/contrast and only then sends the three slices. The
                            // queue is not drained during this wait.
                            while (!m_VoxelCubeUI.isSlicesBCSame()) {
                                Thread.sleep(200); //viiveistetään, että kaikki tasot on ehditty päivitellä
                            }

                            sendSliceImagesToListeners();
                        }
                    }
                    break;
                    case CONTRAST: {
                        if (imageType == MPREvent.MPRImageType.REND) {
                            m_VoxelCubeUI.adjustRendContrast(rmiEvent.getMoveAmount());
                            sendImageToListeners(MPREvent.MPRImageType.REND, m_VoxelCubeUI.getMPRRendImage(userActionAdapter, m_Anchor));
                        } else {
                            // As with brightness, all three slices are resent only after
                            // isSlicesBCSame reports true.
                            m_VoxelCubeUI.adjustContrast(rmiEvent.getMoveAmount());
                            while (!m_VoxelCubeUI.isSlicesBCSame()) {
                                Thread.sleep(200); //viiveistetään, että kaikki tasot on ehditty päivitellä
                            }
                            sendSliceImagesToListeners();

                        }
                        break;
                    }

                    default:
                        logger.info("Unknown type " + rmiEvent.getType());
                        break;
                }

                long elapsed = System.currentTimeMillis() - rmiEvent.getCreationTime();

            } catch (RemoteException ex) {
                logger.error("Exception", ex);
            } catch (Exception ex) {
                logger.error("Exception", ex);
            }
        }
        logger.debug("Handle queue ended");
    }

    /**
     * Sends the rendered image and all slice images to listeners
     *
     * @param userActionAdapter
     * @throws RemoteException
     * @throws Exception
     */
    private void sendAllImagesToListeners(UserActionAdapter userActionAdapter) throws RemoteException, Exception {
        // The rendered image goes out before the three slices; with a null anchor the current
        // rendered view is produced.
        byte[] imArray = m_VoxelCubeUI.getMPRRendImage(userActionAdapter, m_Anchor);
        sendImageToListeners(MPREvent.MPRImageType.REND, imArray);
        sendSliceImagesToListeners();
    }

    private void sendSliceImagesToListeners() throws RemoteException, Exception {
        // Slices are sent in axial, coronal, sagittal order, using the cube axes Z, Y and X that
        // getCubeOrientation also uses.
        sendImageToListeners(MPREvent.MPRImageType.AXIAL, m_VoxelCubeUI.getMPRImage("Z", doJPG));
        sendImageToListeners(MPREvent.MPRImageType.CORONAL, m_VoxelCubeUI.getMPRImage("Y", doJPG));
        sendImageToListeners(MPREvent.MPRImageType.SAGITTAL, m_VoxelCubeUI.getMPRImage("X", doJPG));
    }

    /**
     * Various extra params from MPREvent to Adapter
     * @param rmiEvent
     * @param userActionAdapter
     */
    private void setExtraParamsToAdapter(MPREvent rmiEvent, UserActionAdapter userActionAdapter) {
        // These flags are set on the adapter for every event type. For example, zoomIn is true for
        // any positive move amount, even when the event is not a zoom.
        userActionAdapter.setExtraParam("tap", isTapEvent(rmiEvent));
        userActionAdapter.setExtraParam("release", rmiEvent.getType() == MPREvent.MPREventType.RELEASE);
        userActionAdapter.setExtraParam("zoomIn", rmiEvent.getMoveAmount() > 0);
        boolean isContEvent = rmiEvent.isContinuousEvent();
        userActionAdapter.setExtraParam("drag", isContEvent);
        boolean isZoom = rmiEvent.getType() == MPREvent.MPREventType.ZOOM;
        userActionAdapter.setExtraParam("zoom", isZoom);

        //continuous events and zoom get JPG images
        if (isContEvent || isZoom) {
            doJPG = true;
        } else {
            doJPG = false;
        }

    }

    /**
     * Maps each view type to the cube axis string that VoxelCubeUI methods take; REND maps to "R",
     * and any type without a case gives null.
     */
    private static String getCubeOrientation(MPREvent.MPRImageType type) {
        switch (type) {
            case CORONAL:
                return "Y";
            case SAGITTAL:
                return "X";
            case AXIAL:
                return "Z";
            case REND:
                return "R";

        }

        return null;
    }

    @Override
    public void addMPRClientListener(IHeadlessClientListener listener) throws RemoteException {
        logger.debug("Listener added " + listener.getClass());
        m_listeners.add(listener);
        // Status 1 is reported to the listener right after it is added, before it receives any
        // image.
        listener.updateStatus(1);
    }

    @Override
    public void removeMPRClientListener(IHeadlessClientListener listener) throws RemoteException {
        // Removal matches the listener by equals, and only its first occurrence is removed.
        m_listeners.remove(listener);
    }

    /**
     * <p>IRxApplication methods below are stubs.</p>
     *
     * @param rxAppListener
     */
    @Override
    public void addAppListener(IRxAppListener rxAppListener) {

    }

    @Override
    public boolean closePatient() {

        return false;
    }

    /**
     * Returns the proxy set during initSession; it stays null if no session was obtained.
     */
    @Override
    public IBaseProxy getBaseProxy() {

        return m_BaseProxy;
    }

    @Override
    public Device getClientWorkstation() {

        return null;
    }

    @Override
    public IRxModule getCurrentModule() {

        return null;
    }

    @Override
    public CPatient getCurrentPatient() {

        return null;
    }

    @Override
    public CUser getCurrentUser() {

        return null;
    }

    @Override
    public IDentalRecordProxy getDentalRecordProxy() {

        return null;
    }

    @Override
    public IDicomProxy getDicomProxy() {

        return null;
    }

    @Override
    public IImagingProxy getImagingProxy() {

        return m_ImagingProxy;
    }

    @Override
    public void unitConnected(LocalUnit unit) {

    }

    @Override
    public LocalUnit getConnectedUnit() {

        return null;
    }

    /**
     * Every license and feature query is answered as granted, so the module runs without license
     * checks in this process.
     */
    @Override
    public boolean getLicense(int i) {

        return true;
    }

    @Override
    public CLocalSettings getLocalSettings() {

        // Never null after a successful construction, because initSession falls back to empty
        // local settings.
        return m_CLocalSettings;
    }

    @Override
    public void showMenu(int x, int y) {

    }

    /**
     * The frame is created once on first request and reused afterwards; nothing here makes it
     * visible.
     */
    @Override
    public JFrame getMainFrame() {
        if (mainFrame == null) {
            mainFrame = new JFrame();
        }

        return mainFrame;
    }

    @Override
    public int getModuleOrFeatureExpirationDays(int i) {

        return 0;
    }

    @Override
    public IResourceProxy getResourceProxy() {

        return m_ResourceProxy;
    }

    @Override
    public ISchedulerProxy getSchedulerProxy() {

        return null;
    }

    @Override
    public Object getServiceProvider(Class cls) {

        return null;
    }

    @Override
    public LinkedList<CUser> getUserList(boolean bln) {

        return null;
    }

    @Override
    public boolean isInClinicCareMode() {

        return false;
    }

    @Override
    public boolean isInPmBridgeMode() {

        return false;
    }

    @Override
    public boolean isInSmallXMode() {

        return false;
    }

    @Override
    public boolean isInSmallYMode() {

        return false;
    }

    @Override
    public boolean isModuleOrFeatureLicensed(int i) {

        return true;
    }

    /**
     * Both rendering switches report enabled, so the module's rendering paths stay active in this
     * headless client.
     */
    @Override
    public boolean isNewRenderingEnabled() {

        return true;
    }

    @Override
    public boolean isRenderingEnabled() {

        return true;
    }

    @Override
    public void loginDone(CUser user) {

    }

    @Override
    public void logout() {

    }

    @Override
    public void registerService(Class cls, Object o) {

    }

    @Override
    public void releaseLicense(int i) {

    }

    @Override
    public void selectClinicCareModule(String string, boolean bln) {

    }

    @Override
    public boolean isModuleEnabled(IRxModule vpm) {

        return false;
    }

    @Override
    public void selectModule(IRxModule irm, boolean bln) {

    }

    @Override
    public boolean setActivePatient(CPatient patient) {

        return false;
    }

    @Override
    public boolean setWorklistEntry(CWorklistEntry entry) {

        return false;
    }

    @Override
    public void showBusyAnim(boolean bln) {

    }

    @Override
    public String[] getLicenseIdentifiers() {
        return null;
    }

    @Override
    public CloudServicesProxyFacade getCloudServices() {
        return null;
    }

    @Override
    public IRomexisProxy getClinicProxy() {
        return null;
    }

    @Override
    public IUserAdminPanel getUserAdminPanel(String string) {
        return null;
    }

    @Override
    public ILocalSettingsPanel getLocalSettingsPanel(String menuId) {
        return null;
    }
}
