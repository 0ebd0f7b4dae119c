/*
 * Every load and save method builds a fresh AnnotationStrategy Persister and maps between model
 * objects (Project, TeethHolder) and their XML wrapper types. Methods taking a file name store it
 * in the shared m_File through openFile. They clear it with closeFile on the normal path and on
 * the caught-exception path, so no file is held between calls. The stream and File overloads never
 * touch m_File. The dump writers, the test savers and exportTeethHolderToFile print exceptions
 * instead of throwing them.
 */
package renvitec.smiledesign;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.controls.Tooth;
import renvitec.smiledesign.xml.ProjectXML;
import renvitec.smiledesign.xml.TeethHolderSetXML;
import renvitec.smiledesign.xml.TeethHolderXML;
import renvitec.smiledesign.xml.TeethSetXML;

/**
 * Reads and writes Smile Design projects and teeth templates as XML through Simple XML, using
 * AnnotationStrategy so that converters declared by annotation are applied. Failures of project,
 * template and library reads and writes are thrown to the caller as a RuntimeException with the cause.
 */
public class SmileDesignXML {
	
	public static void main(String[] args) {
		
		new SmileDesignXML().test();
		
	}
	
	/**
	 * Target of the current name-based operation. exportToFile(Project) writes to it when it is
	 * already set, which is how the two-argument overload chooses the file.
	 */
	File m_File;
	/**
	 * Copied onto the template wrapper only by the stream overload of loadTeethTemplateFromFile.
	 */
	public boolean debug;
	
	public void saveToothXML(){
		
		Tooth t = new Tooth(null);
	
		File out = new File("tooth_out.xml");					
									
		PointTest t1 = new PointTest();
		
		AnnotationStrategy strategy = new AnnotationStrategy();
		Serializer s = new Persister(strategy);
		try {
			s.write(t1, out);				
			s.write(t, out);				
					} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("saved to: " + out.getAbsolutePath() );
		
	}
	
	public void saveTeethHolderXML(){
		
		TeethHolder t = new TeethHolder(null);
	
		File out = new File("teeth_out.xml");										
		
		AnnotationStrategy strategy = new AnnotationStrategy();
		Serializer s = new Persister(strategy);
		try {
			s.write(t, out);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("saved to: " + out.getAbsolutePath() );
		
	}
	
	public boolean openFile(String fileName){
		m_File = new File(fileName);
		// canWrite is false for a file that does not exist yet, and every caller here ignores the
		// result.
		return m_File.canWrite();
	}
	
	public void closeFile(){
		m_File = null;
	}
	
	public void test() {
		saveTeethHolderXML();
	}
	
	/**
	 * write this project to file
	 */
	public void exportToFile(Project project, String fileName){
		
		openFile(fileName);
		
		exportToFile(project);
		
		// The inner call already clears m_File, so this leaves it null either way.
		closeFile();
				
	}
	
	/**
	 * write this project to the currently opened file,
	 * or to project_out.xml if no file is open
	 */
	public void exportToFile(Project project) {
		System.out.println("SmileDesignXML::exportToFile(Project)" );
		// Without an open file, the output goes to project_out.xml in the working directory.
		if (m_File == null)
			openFile("project_out.xml");
		
		AnnotationStrategy strategy = new AnnotationStrategy();
		Serializer s = new Persister(strategy);
		try {
			s.write(project, m_File);
		} catch (Exception e) {
			// The File is kept before closeFile nulls m_File, so the exception message can still
			// name the path.
			File failed = m_File;
			closeFile();
			throw new RuntimeException("Could not save project to " + failed.getAbsolutePath(), e);
		}
		System.out.println("saved to: " + m_File.getAbsolutePath() );
		
		closeFile();
		
	}

	/**
	 * read Project from file
	 */
	public Project loadFromFile(String fileName) {
		System.out.println("SmileDesignXML::loadFromFile(Project)" );
		
		openFile(fileName);
		
		AnnotationStrategy strategy = new AnnotationStrategy();
		Serializer s = new Persister(strategy);
		ProjectXML p = null;
		try {
			// The XML is parsed into the ProjectXML wrapper, and getProject then builds the model
			// from it.
			p = s.read(ProjectXML.class, m_File);
		} catch (Exception e) {
			File failed = m_File;
			closeFile();
			throw new RuntimeException("Could not read project from " + failed.getAbsolutePath(), e);
		}
		System.out.println("loadded : " + m_File.getAbsolutePath() );
		// A failed read has already thrown to the caller above, so p is set here.
		Project proj = p.getProject();
		closeFile();
		
		return proj;
	}
	
	/**
	 * read TeethHolder template from stream,
	 * passing on the debug flag
	 */
	public TeethHolder loadTeethTemplateFromFile(BufferedInputStream is) {
		System.out.println("SmileDesignXML::loadTeethTemplateFromFile(TeethHolder)" );
		
		AnnotationStrategy strategy = new AnnotationStrategy();
		Serializer s = new Persister(strategy);
		TeethSetXML xml = null;
		try {
			xml = s.read(TeethSetXML.class, is);
		} catch (Exception e) {
			throw new RuntimeException("Could not read teeth template", e);
		}
		// Set after parsing, because the read creates a new wrapper, and before getTeethHolder
		// converts it.
		xml.debug = debug;
		
		return xml.getTeethHolder();
	}
	
	/**
	 * read TeethHolder from library stream
	 */
	public TeethHolder loadTeethHolderFromLibrary(BufferedInputStream is) {
		System.out.println("SmileDesignXML::loadTeethHolderFromLibrary()" );
		
		AnnotationStrategy strategy = new AnnotationStrategy();
		Serializer s = new Persister(strategy);
		TeethHolderXML xml = null;
		try {
			xml = s.read(TeethHolderXML.class, is);
		} catch (Exception e) {
			throw new RuntimeException("Could not read teeth holder from library", e);
		}
		
		// Reads the single-holder TeethHolderXML format, the same one exportTeethHolderToFile
		// writes.
		return xml.getTeethHolder();
		
	}
	
	/**
	 * save array list of TeethHolder to file
	 * using  BufferedOutputStream
	 */
	public void saveTeethTemplateToLibrary(ArrayList<TeethHolder> teethHolders, BufferedOutputStream os) {
		System.out.println("SmileDesignXML::saveTeethTemplateToLibrary()" );
		
		AnnotationStrategy strategy = new AnnotationStrategy();
		Serializer s = new Persister(strategy);
		TeethHolderSetXML xml = new TeethHolderSetXML();
		// Holders are added in list order, and an empty list writes a set with no entries.
		for (TeethHolder th : teethHolders){
			xml.add(th);
		}
		
		try {
			s.write(xml, os);
		} catch (Exception e) {
			throw new RuntimeException("Could not save teeth library", e);
		}
		
	}
	
	
	/**
	 * read TeethHolder from file
	 */
	public TeethHolder loadTeethTemplateFromFile(String fileName) {
		System.out.println("SmileDesignXML::loadTeethTemplateFromFile(TeethHolder)" );
		
		openFile(fileName);
		
		AnnotationStrategy strategy = new AnnotationStrategy();
		Serializer s = new Persister(strategy);
		TeethSetXML xml = null;
		try {
			// Unlike the stream overload, this one does not copy debug onto the wrapper.
			xml = s.read(TeethSetXML.class, m_File);
		} catch (Exception e) {
			File failed = m_File;
			closeFile();
			throw new RuntimeException("Could not read teeth template from " + failed.getAbsolutePath(), e);
		}
		System.out.println("loaded : " + m_File.getAbsolutePath() );
		
		TeethHolder teethHolder = xml.getTeethHolder();
		closeFile();
		return teethHolder;
	}
	
	/**
	 * serialize TeethHolder to file
	 */
	public void exportTeethTemplateToFile(TeethHolder teethHolder, String fileName) {
		System.out.println("SmileDesignXML::exportTeethTemplateToFile(Project)" );
		
		TeethSetXML xml = new TeethSetXML(teethHolder);
		
		openFile(fileName);
		
		AnnotationStrategy strategy = new AnnotationStrategy();
		Serializer s = new Persister(strategy);
		try {
			s.write(xml, m_File);
		} catch (Exception e) {
			File failed = m_File;
			closeFile();
			throw new RuntimeException("Could not save teeth template to " + failed.getAbsolutePath(), e);
		}
		System.out.println("saved to: " + m_File.getAbsolutePath() );
		
		closeFile();
		
	}
	
	/**
	 * serialize TeethHolder to file
	 */
	public void exportTeethTemplateToFile(TeethHolder teethHolder, File file) {
		System.out.println("SmileDesignXML::exportTeethTemplateToFile(TeethHolder)" );
		
		TeethSetXML xml = new TeethSetXML(teethHolder);
		
		AnnotationStrategy strategy = new AnnotationStrategy();
		Serializer s = new Persister(strategy);
		try {
			// The File overloads write straight to the given file without setting m_File.
			s.write(xml, file);
		} catch (Exception e) {
			throw new RuntimeException("Could not save teeth template to " + file.getAbsolutePath(), e);
		}
		System.out.println("saved to: " + file.getAbsolutePath() );
		
	}
	
	/**
	 * serialize TeethHolder to file
	 */
	public void exportTeethHolderToFile(TeethHolder teethHolder, File file) {
		System.out.println("SmileDesignXML::exportTeethHolderToFile(TeethHolder)" );
		
		TeethHolderXML xml = new TeethHolderXML(teethHolder);
		
		AnnotationStrategy strategy = new AnnotationStrategy();
		Serializer s = new Persister(strategy);
		try {
			// Unlike its siblings, this method prints a failure instead of throwing it, then still
			// prints the saved message.
			s.write(xml, file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("saved to: " + file.getAbsolutePath() );
		
	}
	
	
	/**
	 * write a dump of the TeethHolder to file
	 */
	public void exportTeethTemplateToFile2(TeethHolder teethHolder, String fileName) {
		System.out.println("SmileDesignXML::exportTeethTemplateToFile2(Project)" );
		
		TeethSetXML xml = new TeethSetXML(teethHolder);
		
		openFile(fileName);
		
		try {
			// Writes the text dump produced by dumpToFile2 instead of serialising through the
			// Persister.
			xml.dumpToFile2(m_File);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("saved to: " + m_File.getAbsolutePath() );
		
		closeFile();
		
	}
	
	/**
	 * write a dump of the project's TeethHolder to file
	 */
	public void exportTeethTemplateToFile2(Project project, File file) {
		System.out.println("SmileDesignXML::exportTeethTemplateToFile2(Project)" );
		
		// getShell must return a Shell here, or the cast throws ClassCastException.
		TeethHolder teethHolder = ((Shell)project.getShell()).getTeethHolder();
		TeethSetXML xml = new TeethSetXML(teethHolder);
		
		try {
			xml.dumpToFile2(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("saved to: " + file.getAbsolutePath() );
		
		
	}
	
	public static void onExportTeethTemplateXML(TeethHolder teethHolder){
		
		File file = null;
		
		String name = "smiledesign_teeth_library_";
		// The base name lacks .xml, so the XML goes to smiledesign_teeth_library_.xml in the
		// working directory. The dump then goes to smiledesign_teeth_library_.xml_dump.txt.
		if (! name.endsWith(".xml") )
			name = name + ".xml";
	    
	    // write teeth as XML
	    SmileDesignXML sdxml = new SmileDesignXML();
	    sdxml.exportTeethTemplateToFile(teethHolder,name);
	    
	    // also write a text dump
	    name = name +"_dump.txt";
	    sdxml.exportTeethTemplateToFile2(teethHolder,name);
	    
	}

}
