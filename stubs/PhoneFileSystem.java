/*
 * Stand-in for the phone's file system (JSR-75), not part of the MIDlet suite.
 * MicroEmulator loads it with "--impl PhoneFileSystem". It serves the "file"
 * scheme with PhoneFileConnection over the folder named by the system property
 * fileexplorer.fsroot, whose sub-folders "C:" and "E:" are the phone's drives.
 */
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.cldc.file.FileSystemRegistryDelegate;
import org.microemu.cldc.file.FileSystemRegistryImpl;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class PhoneFileSystem implements ImplementationInitialization {

	public void registerImplementation(Map parameters) {
		final File root = new File(System.getProperty("fileexplorer.fsroot", "phone")).getAbsoluteFile();
		new File(root, "C:").mkdirs();
		new File(root, "E:").mkdirs();
		ImplFactory.registerGCF("file", new ConnectorAdapter() {
			public Connection open(String name, int mode, boolean timeouts) throws IOException {
				return new PhoneFileConnection(root, name);
			}
		});
		// microemu-jsr-75 lists the root's sub-folders as the drives
		ImplFactory.register(FileSystemRegistryDelegate.class, new FileSystemRegistryImpl(root.getPath(), null));
		MIDletSystemProperties.setProperty("microedition.io.file.FileConnection.version", "1.0");
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}
}
