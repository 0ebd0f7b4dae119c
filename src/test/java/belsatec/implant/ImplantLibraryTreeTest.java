package belsatec.implant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.Test;

import belsatec.tools.DatabaseController;

import sellemex.iserver.IImagingProxy;
import sellemex.typesg.ImplantLib;

/**
 * The library dialog's implant tree built from a small server library: manufacturers in order,
 * their product lines under them, crowns left out, and built again when the library changes.
 */
class ImplantLibraryTreeTest
{
	private static ImplantLib lib(int id, String manufacturer, String productLine, String model, int type)
	{
		ImplantLib lib = new ImplantLib();
		lib.setImplantLibID(id);
		lib.setManufacturer(manufacturer);
		lib.setProductLine(productLine);
		lib.setModel(model);
		lib.setImplantType(type);
		return lib;
	}

	/** The server's library: read, and delete by id. */
	private static IImagingProxy server(final List<ImplantLib> library)
	{
		// Any call besides these three fails the test with its method's name.
		return (IImagingProxy)Proxy.newProxyInstance(IImagingProxy.class.getClassLoader(),
			new Class<?>[] { IImagingProxy.class }, (proxy, method, args) -> {
				switch (method.getName())
				{
					case "getLibraryImplants":
						// A copy on each read, so a delete shows only on the next read.
						return new LinkedList<ImplantLib>(library);
					case "getLibraryAbutments":
						return new LinkedList<Object>();
					case "deleteLibraryImplant":
						// Removes by id from the test's own list, which the assertions read
						// afterwards.
						int id = ((ImplantLib)args[0]).getImplantLibID();
						library.removeIf(l -> l.getImplantLibID() == id);
						return null;
					default:
						throw new UnsupportedOperationException(method.getName());
				}
			});
	}

	/**
	 * Writes the tree as manufacturer[line,line] for each manufacturer in tree order.
	 */
	private static String tree(DynamicTree tree)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < tree.rootNode.getChildCount(); i++)
		{
			TreeNode manu = tree.rootNode.getChildAt(i);
			sb.append(((DefaultMutableTreeNode)manu).getUserObject()).append('[');
			for (int j = 0; j < manu.getChildCount(); j++)
				sb.append(j > 0 ? "," : "").append(((DefaultMutableTreeNode)manu.getChildAt(j)).getUserObject());
			sb.append(']');
		}
		return sb.toString();
	}

	@Test
	void treeGroupsLibraryByManufacturerAndFollowsDeletion() throws Exception
	{
		List<ImplantLib> library = new ArrayList<ImplantLib>();
		// Zeta is added first, so the expected order shows the manufacturers sorted; A1 and A3
		// share Alpha Tapered, and the crown is meant to stay out of the tree.
		library.add(lib(1, "Zeta", "Short", "Z1", 2));
		library.add(lib(2, "Alpha", "Tapered", "A1", 2));
		library.add(lib(3, "Alpha", "Straight", "A2", 1));
		library.add(lib(4, "Alpha", "Tapered", "A3", 2));
		library.add(lib(5, "Crowns", "Molars", "16", ImplantLibrary.CROWN_TYPE));

		JFrame frame = new JFrame();
		ImplantActionController controller = new ImplantActionController(frame,
			new DatabaseController(frame, server(library), null), false);
		ImplantLibrary implantLibrary = controller.getImplantLibrary();
		ImplantLibraryDlg dlg = new ImplantLibraryDlg(frame, controller, false, false, false, true);
		dlg.populateLibraries(implantLibrary);
		// Registered after the first build, so the rebuild after the delete can only come from the
		// change event.
		implantLibrary.addModelChangeListener(dlg);

		assertEquals("Alpha[Straight,Tapered]Zeta[Short]", tree(dlg.m_DynamicTreeImp));
		// Implants are keyed by manufacturer and product line joined with "|".
		assertEquals(2, implantLibrary.getImplants().get("Alpha|Tapered").size());
		// Crowns are keyed by model.
		assertEquals("16", implantLibrary.getCrowns().get("16").getModel());

		// deleting a product line rebuilds the tree through the library's change event
		controller.deleteLibraryImplants("Alpha", "Tapered");
		assertEquals("Alpha[Straight]Zeta[Short]", tree(dlg.m_DynamicTreeImp));
		assertEquals(3, library.size());
		dlg.dispose();
		frame.dispose();
	}
}
