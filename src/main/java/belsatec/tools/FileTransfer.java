package belsatec.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies files that the server offers by URL (helper programs and libraries of capture
 * devices) to this computer.
 */
public class FileTransfer
{
	public FileTransfer()
	{
	}

	/**
	 * Downloads the URL's content to the file, replacing the file. The content goes to a
	 * temporary file next to the target first, so a failed download leaves the old file as it
	 * was.
	 *
	 * @param source URL of the content
	 * @param target file to write
	 * @throws IOException when the content cannot be read or the file not written
	 */
	public void download(URL source, File target) throws IOException
	{
		File dir = target.getAbsoluteFile().getParentFile();
		if (dir != null)
			dir.mkdirs();
		// The part file lies in the target's folder, so the move below stays in one folder.
		File part = new File(dir, target.getName() + ".part");
		try (InputStream in = source.openStream())
		{
			// If reading fails here, the exception leaves before the move, and the target is
			// untouched.
			Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The target is replaced only after the whole content is on disk; a part file left by a
		// failed run is overwritten next time.
		Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
