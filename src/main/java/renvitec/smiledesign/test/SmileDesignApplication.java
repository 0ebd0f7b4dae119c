/*
 * Runs the smile design module on its own in a JFrame. It sets the frame icon and the look and
 * feel, then sizes the frame to the usable screen. It builds a RomexisTestApp host with a fixed
 * test patient and initialises the module against that host. Finally it places the module's main
 * panel in the frame and selects the module.
 */
package renvitec.smiledesign.test;

import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import belsatec.uikit.UITools;

import renvitec.module.SmileDesignModule;

import solmetra.types.CPatient;
import solmetra.typesg.Address;
import solmetra.typesg.Person;

public class SmileDesignApplication
{
  RomexisTestApp m_App;
  static GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0];

  /**
   * Builds a patient with fixed names and ID 12345 and stores it in app.m_Patient, so the host's
   * getCurrentPatient returns it.
   */
  public void setTestData(RomexisTestApp app)
  {
    Person person = new Person();
    Address address = new Address();
    person.setFirstName("John");
    person.setLastName("Doe");
    CPatient pat = new CPatient(person, address);
    pat.setPersonID(12345);
    app.m_Patient = pat;
  }

  private void run()
  {
    JFrame jFrame = new JFrame();
    URL imgUrl = null;
    try
    {
      // The path is resolved relative to this class's package. If the resource is absent, imgUrl
      // stays null and ImageIO.read throws; the exception is caught, and nothing is printed
      // because imgUrl is null.
      imgUrl = this.getClass().getResource("res/images/smile.png");
      jFrame.setIconImage(ImageIO.read(imgUrl));

    }
    catch (Exception ex)
    {
      if (imgUrl != null)
      {
        System.out.println("not found: " + imgUrl.toString());
      }
    }

    System.out.println("Setting RomexisLookAndFeel");
    UITools.setRomexisLookAndFeel();
    // The size is measured before small X and Y mode are switched on.
    Dimension s = UITools.getUsableScreenSize(jFrame);
    System.out.println("SmileDesingApp::reported screen dimensions:" + s);
    UITools.setSmallXMode(true);
    UITools.setSmallYMode(true);
    jFrame.setSize(s);
    jFrame.setPreferredSize(s);

    // The frame and patient are placed in the host before initModule, so they are already in place
    // if initialisation queries them.
    m_App = new RomexisTestApp();
    m_App.m_Frame = jFrame;
    setTestData(m_App);
    SmileDesignModule module = new SmileDesignModule();
    try
    {
      // A failure here is only printed, and createUI and setPatient still run afterwards.
      module.initModule(m_App);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    module.createUI();
    module.setPatient(m_App.m_Patient);

    // The frame is packed and shown once before the panel is added, then packed and shown again so
    // the added panel is laid out.
    jFrame.pack();
    jFrame.setVisible(true);
    JPanel panel = module.getMainPanel();
    panel.setOpaque(false);
    jFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    jFrame.setTitle("Romexis SmileDesign beta");
    jFrame.add(panel);
    jFrame.pack();
    jFrame.setVisible(true);
    // Called last, after the frame is visible with the panel in it.
    module.setSelected();
  }

  public static void main(String[] args)
  {
    SmileDesignApplication app = new SmileDesignApplication();
    app.run();

  }

}
