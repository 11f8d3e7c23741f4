/*
 * Stand-in for the drive object of the device maker's virtual-media library (not available): a
 * local drive (a block device such as /dev/sdb1 or /dev/sr0) or an ISO image file that a VMCore
 * can serve to the device. Drive types are read from Linux sysfs.
 */
package nn.pp.vmcore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RedirectableObject
{
	private static final Path SYS_BLOCK = Paths.get("/sys/class/block");

	private final File file;
	private final String longName;
	/** The drive type of an image that stands in for a drive (VMCore.findImageDrives), else null. */
	private final VMCore.DriveType imageDriveType;

	/**
	 * file is the device node or the image file; longName is what the user sees.
	 */
	public RedirectableObject(File file, String longName)
	{
		this(file, longName, null);
	}

	RedirectableObject(File file, String longName, VMCore.DriveType imageDriveType)
	{
		this.file = file;
		this.longName = longName;
		this.imageDriveType = imageDriveType;
	}

	public String getLongName()
	{
		return longName;
	}

	File getFile()
	{
		return file;
	}

	/**
	 * An image standing in for a drive has that drive's type. A regular file is an ISO image. A block device is a floppy (fd*), a CD-ROM (SCSI type 5 or
	 * sr*), a partition of a removable, an external (USB) or a fixed disk, or a whole disk with no
	 * partition table (removable or USB: REMOVABLE, else HARD_DISK).
	 */
	public VMCore.DriveType getDriveType(Logger logger) throws IOException, VMCoreException
	{
		if (imageDriveType != null)
		{
			return imageDriveType;
		}
		if (file.isFile())
		{
			return VMCore.DriveType.ISO_IMAGE;
		}
		Path sys = sysDirectory();
		String name = sys.getFileName().toString();
		Path realSys = sys.toRealPath();
		boolean usb = realSys.toString().contains("/usb");
		VMCore.DriveType type;
		if (name.startsWith("fd"))
		{
			type = VMCore.DriveType.FLOPPY;
		} else if (Files.exists(sys.resolve("partition")))
		{
			// the disk that holds the partition is the parent directory in sysfs
			Path disk = realSys.getParent();
			if ("1".equals(readLine(disk.resolve("removable"))))
			{
				type = VMCore.DriveType.REMOVABLE;
			} else if (usb)
			{
				type = VMCore.DriveType.HARD_DISK_PARTITION_EXTERNAL;
			} else
			{
				type = VMCore.DriveType.HARD_DISK_PARTITION;
			}
		} else if (name.startsWith("sr") || "5".equals(readOptionalLine(sys.resolve("device/type"))))
		{
			type = VMCore.DriveType.CD_ROM;
		} else if ("1".equals(readLine(sys.resolve("removable"))) || usb)
		{
			type = VMCore.DriveType.REMOVABLE;
		} else
		{
			type = VMCore.DriveType.HARD_DISK;
		}
		logger.log(Level.FINE, file + " is " + type);
		return type;
	}

	/**
	 * Size in bytes: the file length, or the sysfs size (in 512-byte sectors) of a block device.
	 */
	long getSize() throws IOException, VMCoreException
	{
		if (file.isFile())
		{
			return file.length();
		}
		return Long.parseLong(readLine(sysDirectory().resolve("size"))) * 512L;
	}

	private Path sysDirectory() throws IOException, VMCoreException
	{
		if (!file.exists())
		{
			throw new VMCoreException(file + ": no such drive");
		}
		Path sys = SYS_BLOCK.resolve(file.toPath().toRealPath().getFileName().toString());
		if (!Files.isDirectory(sys))
		{
			throw new VMCoreException(file + " is not a drive");
		}
		return sys;
	}

	private static String readLine(Path path) throws IOException
	{
		return new String(Files.readAllBytes(path), StandardCharsets.US_ASCII).trim();
	}

	private static String readOptionalLine(Path path) throws IOException
	{
		return Files.exists(path) ? readLine(path) : null;
	}

	@Override
	public String toString()
	{
		return longName;
	}
}
