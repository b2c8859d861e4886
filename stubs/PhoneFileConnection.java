/*
 * Stand-in for the phone's JSR-75 FileConnection, not part of the MIDlet suite:
 * a URL "file:///C:/dir/name" stands for the entry dir/name of the folder "C:"
 * under the stand-in's root. As on a phone's FAT card, names match whatever
 * their case, hidden is an attribute (the hidden names of a folder are kept in its file
 * ".hidden", which listings leave out; a name that starts with "." is hidden
 * too), and read-only follows the owner's write bit.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.microedition.io.file.FileConnection;

public class PhoneFileConnection implements FileConnection {

	private static final String PREFIX = "file:///";
	private static final String HIDDEN_LIST = ".hidden";

	private final File root;
	private String url;
	private boolean open = true;

	public PhoneFileConnection(File root, String url) {
		this.root = root;
		moveTo(url);
	}

	/** Points the connection at url; a folder's URL ends in "/". */
	private void moveTo(String newUrl) {
		if (!newUrl.endsWith("/") && resolve(newUrl).isDirectory()) {
			newUrl += "/";
		}
		url = newUrl;
	}

	/** The entry, each name of the path matched whatever its case. */
	private File file() {
		return resolve(url);
	}

	private File resolve(String anUrl) {
		File f = root;
		String[] names = anUrl.substring(PREFIX.length()).split("/");
		for (int i = 0; i < names.length; i++) {
			if (names[i].length() == 0) {
				continue;
			}
			File exact = new File(f, names[i]);
			String[] children = f.list();
			if (!exact.exists() && children != null) {
				for (int j = 0; j < children.length; j++) {
					if (children[j].equalsIgnoreCase(names[i])) {
						exact = new File(f, children[j]);
					}
				}
			}
			f = exact;
		}
		return f;
	}

	public String getURL() {
		return url;
	}

	public String getPath() {
		String path = url.substring(PREFIX.length() - 1);
		return path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
	}

	public String getName() {
		String path = url.substring(PREFIX.length());
		return path.substring(path.lastIndexOf('/', path.length() - 2) + 1);
	}

	public boolean isOpen() {
		return open;
	}

	/**
	 * This only marks the connection closed, and the other methods keep working afterwards. A
	 * JSR-75 FileConnection throws ConnectionClosedException once closed.
	 */
	public void close() {
		open = false;
	}

	public boolean exists() {
		return file().exists();
	}

	public boolean isDirectory() {
		return file().isDirectory();
	}

	/**
	 * There is no check that the target exists, which JSR-75 makes throw IOException.
	 */
	public void setFileConnection(String name) throws IOException {
		if (name.equals("..")) {
			moveTo(PREFIX + getPath().substring(1));
		} else {
			moveTo(url + name);
		}
	}

	public Enumeration list() throws IOException {
		return list("*", false);
	}

	public Enumeration list(String filter, boolean includeHidden) throws IOException {
		File dir = file();
		String[] children = dir.list();
		if (children == null) {
			throw new IOException("Not a directory: " + url);
		}
		List hidden = hiddenNames(dir);
		List folders = new ArrayList(), files = new ArrayList();
		for (int i = 0; i < children.length; i++) {
			String name = children[i];
			if (name.equals(HIDDEN_LIST) || (!includeHidden && isHidden(hidden, name))) {
				continue;
			}
			if (matches(filter.toLowerCase(), name.toLowerCase())) {
				if (new File(dir, name).isDirectory()) {
					folders.add(name + "/");
				} else {
					files.add(name);
				}
			}
		}
		Collections.sort(folders, String.CASE_INSENSITIVE_ORDER);
		Collections.sort(files, String.CASE_INSENSITIVE_ORDER);
		folders.addAll(files);
		return Collections.enumeration(folders);
	}

	/** JSR-75 filter: "*" stands for any run of characters. */
	static boolean matches(String filter, String name) {
		int star = filter.indexOf('*');
		if (star < 0) {
			return filter.equals(name);
		}
		if (!name.startsWith(filter.substring(0, star))) {
			return false;
		}
		String rest = filter.substring(star + 1);
		for (int i = star; i <= name.length(); i++) {
			if (matches(rest, name.substring(i))) {
				return true;
			}
		}
		return false;
	}

	public void create() throws IOException {
		if (!file().createNewFile()) {
			throw new IOException("Cannot create " + url);
		}
	}

	public void mkdir() throws IOException {
		if (!file().mkdir()) {
			throw new IOException("Cannot create directory " + url);
		}
		moveTo(url);
	}

	public void delete() throws IOException {
		File f = file();
		String[] children = f.list();
		if (!canWrite() || (children != null && children.length > 0
				&& !(children.length == 1 && children[0].equals(HIDDEN_LIST)))) {
			throw new IOException("Read-only or not empty: " + url);
		}
		new File(f, HIDDEN_LIST).delete();
		boolean wasHidden = isHidden();
		if (!f.delete()) {
			throw new IOException("Cannot delete " + url);
		}
		if (wasHidden) {
			setHidden(f.getParentFile(), f.getName(), false);
		}
	}

	public void rename(String newName) throws IOException {
		File f = file();
		boolean wasHidden = isHidden();
		File renamed = new File(f.getParentFile(), newName.endsWith("/") ? newName.substring(0, newName.length() - 1) : newName);
		if (renamed.exists() || !f.renameTo(renamed)) {
			throw new IOException("Cannot rename " + url + " to " + newName);
		}
		setHidden(f.getParentFile(), f.getName(), false);
		setHidden(f.getParentFile(), renamed.getName(), wasHidden);
		moveTo(PREFIX + getPath().substring(1) + renamed.getName());
	}

	public InputStream openInputStream() throws IOException {
		return new FileInputStream(file());
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	/** Writes from the start of the file, over what is there, as JSR-75 says. */
	public OutputStream openOutputStream() throws IOException {
		final RandomAccessFile out = new RandomAccessFile(file(), "rw");
		return new OutputStream() {
			public void write(int b) throws IOException {
				out.write(b);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			public void close() throws IOException {
				out.close();
			}
		};
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	public OutputStream openOutputStream(long byteOffset) throws IOException {
		// This always throws, while JSR-75 opens a stream that writes from the given offset.
		throw new IOException("Not supported by the stand-in");
	}

	public void truncate(long byteOffset) throws IOException {
		RandomAccessFile f = new RandomAccessFile(file(), "rw");
		f.setLength(byteOffset);
		f.close();
	}

	public long fileSize() throws IOException {
		return file().length();
	}

	public long directorySize(boolean includeSubDirs) throws IOException {
		return size(file(), includeSubDirs);
	}

	private static long size(File dir, boolean includeSubDirs) {
		long total = 0;
		File[] children = dir.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			if (children[i].isDirectory()) {
				total += includeSubDirs ? size(children[i], true) : 0;
			} else if (!children[i].getName().equals(HIDDEN_LIST)) {
				total += children[i].length();
			}
		}
		return total;
	}

	public long availableSize() {
		return root.getUsableSpace();
	}

	public long totalSize() {
		return root.getTotalSpace();
	}

	public long usedSize() {
		return root.getTotalSpace() - root.getFreeSpace();
	}

	public long lastModified() {
		return file().lastModified();
	}

	public boolean canRead() {
		return file().canRead();
	}

	public void setReadable(boolean readable) throws IOException {
		// This always throws, while JSR-75 sets the readable attribute.
		throw new IOException("Not supported by the stand-in");
	}

	/** The owner's write bit: File.canWrite answers true for root. */
	public boolean canWrite() {
		try {
			return Files.getPosixFilePermissions(file().toPath()).contains(PosixFilePermission.OWNER_WRITE);
		} catch (IOException e) {
			return false;
		}
	}

	public void setWritable(boolean writable) throws IOException {
		if (!file().setWritable(writable)) {
			throw new IOException("Cannot change " + url);
		}
	}

	public boolean isHidden() {
		File f = file();
		return isHidden(hiddenNames(f.getParentFile()), f.getName());
	}

	private static boolean isHidden(List hidden, String name) {
		return name.startsWith(".") || hidden.contains(name);
	}

	public void setHidden(boolean hidden) throws IOException {
		File f = file();
		setHidden(f.getParentFile(), f.getName(), hidden);
	}

	private static List hiddenNames(File dir) {
		try {
			return new ArrayList(Files.readAllLines(new File(dir, HIDDEN_LIST).toPath()));
		} catch (IOException e) {
			return new ArrayList();
		}
	}

	private static void setHidden(File dir, String name, boolean hidden) throws IOException {
		List names = hiddenNames(dir);
		if (names.remove(name) == hidden) {
			return;
		}
		if (hidden) {
			names.add(name);
		}
		Files.write(new File(dir, HIDDEN_LIST).toPath(), names);
	}
}
