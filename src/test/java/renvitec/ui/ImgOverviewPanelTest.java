package renvitec.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.inDialog;
import static belsatec.client.RxClientFixture.loggedIn;
import static belsatec.client.RxClientFixture.onEDT;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

import belsatec.client.RxApplication;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.typesg.Study;
import sellemex.typesg.Template;

/**
 * The image overview's study tab, in the full client: a comment that the server fails to store is
 * reported, and the study keeps its stored comment.
 */
class ImgOverviewPanelTest {

	@Test
	void failedCommentUpdateIsShownAndKeepsTheStoredComment() throws Exception {
		RxApplication real = loggedIn();
		// the server's update of a study fails, as when the connection is lost; the study tab is licensed
		IImagingProxy imaging = (IImagingProxy) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IImagingProxy.class },
				(p, m, a) -> {
					if (m.getName().equals("updateStudy"))
						throw new RemoteException("Connection refused");
					return call(m, real.getImagingProxy(), a);
				});
		IRxApplication app = (IRxApplication) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IRxApplication.class },
				(p, m, a) -> m.getName().equals("getImagingProxy") ? imaging
						: m.getName().equals("isModuleOrFeatureLicensed") && (Integer) a[0] == 20 ? Boolean.TRUE : call(m, real, a));
		IImgOverviewListener listener = (IImgOverviewListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IImgOverviewListener.class }, (p, m, a) -> m.getReturnType() == boolean.class ? Boolean.FALSE : null);
		Study study = new Study();
		study.setStudyID(7);
		study.setStudyComment("Bitewings");
		Template template = new Template();
		template.setDescription("Two bitewings");
		ImgOverviewPanel[] panel = new ImgOverviewPanel[1];
		onEDT(() -> {
			panel[0] = new ImgOverviewPanel(app, new IntraNavigatorState(), listener, true, false);
			find(panel[0], StudySelectionPanel.class, s -> true).replaceStudies(new ArrayList<CStudy>(List.of(new CStudy(study, new CTemplate(template)))));
			panel[0].selectStudy(7);
		});

		SwingUtilities.invokeLater(() -> find(panel[0], JButton.class, b -> ResImg.L_SET_COMMENT.equals(b.getText())).doClick());
		JTextField input = inDialog(JTextField.class, f -> true);
		assertNotNull(input, "set comment asks for no comment");
		onEDT(() -> {
			input.setText("Bitewings, caries 36");
			find(input.getRootPane(), JButton.class, b -> UIManager.getString("OptionPane.okButtonText").equals(b.getText())).doClick();
		});
		JOptionPane error = inDialog(JOptionPane.class, o -> o.getMessageType() == JOptionPane.ERROR_MESSAGE);
		assertNotNull(error, "the failed update is not shown");
		onEDT(() -> SwingUtilities.getWindowAncestor(error).dispose());
		onEDT(() -> assertEquals("Bitewings",
				find(panel[0], StudySelectionPanel.class, s -> true).getSelectedStudy().getStudy().getStudyComment()));
	}

	private static Object call(Method m, Object target, Object[] a) throws Throwable {
		try {
			return m.invoke(target, a);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
