package com.cydavik.kxusgui.media;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import nn.pp.text.Platform;
import nn.pp.vmcore.RedirectableObject;
import nn.pp.vmcore.VMCore;

/**
 * This machine's drives that can be redirected as virtual media.
 */
public final class LocalDrives {
    private static final Path SYS_BLOCK = Paths.get("/sys/class/block");
    private static final Path BY_LABEL = Paths.get("/dev/disk/by-label");

    private LocalDrives() {
    }

    /**
     * The block devices, then the drive images the virtual-media library offers as drives.
     */
    public static List<RedirectableObject> findAll(Logger logger) {
        List<RedirectableObject> drives = findBlockDevices(logger);
        drives.addAll(VMCore.findImageDrives(logger));
        return drives;
    }

    /**
     * On Linux, the block devices in sysfs: the partitions of each disk, or the disk itself when it
     * has none (CD-ROM and floppy drives, unpartitioned sticks). RAM disks and devices without a
     * medium (size 0, except CD-ROM and floppy drives) are left out. Each is named by its device
     * node and, if it has one, its label, e.g.
     * "/dev/sdb1 [USBSTICK]". Other systems have no drive list here and get an empty list.
     */
    private static List<RedirectableObject> findBlockDevices(Logger logger) {
        List<RedirectableObject> drives = new ArrayList<>();
        if (!Platform.isLinux() || !Files.isDirectory(SYS_BLOCK)) {
            return drives;
        }
        Map<String, String> labels = readLabels(logger);
        TreeSet<String> names = new TreeSet<>();
        TreeSet<String> disksWithPartitions = new TreeSet<>();
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(SYS_BLOCK)) {
            for (Path entry : entries) {
                String name = entry.getFileName().toString();
                if (name.startsWith("ram") || name.startsWith("zram")) {
                    continue;
                }
                if (Files.exists(entry.resolve("partition"))) {
                    disksWithPartitions.add(entry.toRealPath().getParent().getFileName().toString());
                }
                if (!name.startsWith("sr") && !name.startsWith("fd")
                        && "0".equals(new String(Files.readAllBytes(entry.resolve("size"))).trim())) {
                    continue;
                }
                names.add(name);
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Cannot list the block devices", e);
            return drives;
        }
        for (String name : names) {
            if (disksWithPartitions.contains(name)) {
                continue;
            }
            File node = new File("/dev", name);
            if (!node.exists()) {
                continue;
            }
            String label = labels.get(name);
            drives.add(new RedirectableObject(node,
                    label != null ? node.getPath() + " [" + label + "]" : node.getPath()));
        }
        return drives;
    }

    /**
     * Device name to label, from the symbolic links in /dev/disk/by-label (where udev writes a
     * space as \x20).
     */
    private static Map<String, String> readLabels(Logger logger) {
        Map<String, String> labels = new HashMap<>();
        if (!Files.isDirectory(BY_LABEL)) {
            return labels;
        }
        try (DirectoryStream<Path> links = Files.newDirectoryStream(BY_LABEL)) {
            for (Path link : links) {
                String label = link.getFileName().toString().replace("\\x20", " ");
                labels.put(link.toRealPath().getFileName().toString(), label);
            }
        } catch (IOException e) {
            logger.log(Level.FINE, "Cannot read the drive labels", e);
        }
        return labels;
    }
}
