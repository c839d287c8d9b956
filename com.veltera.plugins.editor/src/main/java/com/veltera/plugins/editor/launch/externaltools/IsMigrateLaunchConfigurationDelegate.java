/*
 * Builds and starts the ISMIGRATE command line from the configuration that IsMigrateManager
 * filled; the run mode picks the trailing arguments. Path arguments are wrapped in double quotes.
 * Examples: silent mode with image x ends in -utility ISMIGRATE "-silent:x"; background mode with
 * input in and output out ends in -utility ISMIGRATE "in" "out"; no-args mode ends right after
 * ISMIGRATE.
 */
package com.veltera.plugins.editor.launch.externaltools;

import com.veltera.plugins.editor.IsresourceBundle;
import com.veltera.plugins.editor.util.PluginUtilities;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;

public class IsMigrateLaunchConfigurationDelegate
        extends VelteraToolsLaunchConfigurationDelegate {
    public static final String ID = "IsMigrateConfigurationType";
    /**
     * Values for MODE_ATTR. Any other value behaves like NOARGS_MODE, because only the other two
     * are tested.
     */
    public static final int NOARGS_MODE = 0;
    public static final int SILENT_MODE = 1;
    public static final int BACKGROUND_MODE = 2;
    public static final String MODE_ATTR = "ismigrate.mode";
    public static final String CONF_FILE_ATTR = "ismigrate.conffile";
    public static final String INPUT_ATTR = "ismigrate.input";
    public static final String OUTPUT_ATTR = "ismigrate.output";
    public static final String IMAGE_FILE_ATTR = "ismigrate.imagefile";
    public static final String MULTIPLE_ATTR = "ismigrate.multiple";
    public static final String PATTERN_ATTR = "ismigrate.pattern";

    public void launch(ILaunchConfiguration configuration, String mode,
            ILaunch launch, IProgressMonitor monitor) throws CoreException {
        IsMigrateManager manager = ExternalToolManager.getInstance(
                IsMigrateManager.class);
        List<String> args = new ArrayList<String>();
        args.add(PluginUtilities.getJavaCmd());
        // classpath
        StringBuilder classpath = new StringBuilder();
        checkClasspath(manager.getClasspath(), classpath);
        // lookAndFeel
        String laf = checkLAF(classpath);
        args.add("-cp");
        args.add(classpath.toString());
        if (laf != null) {
            args.add("-Dswing.defaultlaf=" + laf);
        }
        // A missing mode defaults to 0, which is the no-args mode.
        int runMode = configuration.getAttribute(
                IsMigrateLaunchConfigurationDelegate.MODE_ATTR, 0);
        boolean multiple = configuration.getAttribute(
                IsMigrateLaunchConfigurationDelegate.MULTIPLE_ATTR, false);
        // This is a JVM system property, so it must come before the main class. It is set only for
        // background runs over a single input.
        if (runMode == BACKGROUND_MODE && !multiple) {
            args.add(
                    "-Discobol.ismigrate_no_directories=true");
        }
        args.add("com.veltera.invoke.Isrun");
        String confFile = configuration.getAttribute(
                IsMigrateLaunchConfigurationDelegate.CONF_FILE_ATTR, "");
        if (confFile.length() > 0) {
            args.add("-c");
            args.add('"' + confFile + '"');
        }
        args.add("-utility");
        args.add("ISMIGRATE");
        if (runMode == SILENT_MODE) {
            String imageFile = configuration.getAttribute(
                    IsMigrateLaunchConfigurationDelegate.IMAGE_FILE_ATTR, "");
            // The image file is folded into the same quoted argument as the flag, so an empty
            // attribute yields "-silent:".
            args.add("\"-silent:" + imageFile + "\"");
        } else if (runMode == BACKGROUND_MODE) {
            String input = configuration.getAttribute(
                    IsMigrateLaunchConfigurationDelegate.INPUT_ATTR, "");
            if (multiple) {
                String pattern = configuration.getAttribute(
                        IsMigrateLaunchConfigurationDelegate.PATTERN_ATTR, "");
                if (pattern.length() > 0) {
                    input += "/" + pattern;
                }
            }
            args.add('"' + input + '"');
            String output = configuration.getAttribute(
                    IsMigrateLaunchConfigurationDelegate.OUTPUT_ATTR, "");
            args.add('"' + output + '"');
        }
        // The label given to the process created for this launch.
        createProcess(args, IsresourceBundle.getString("ismigrate_desc_lbl"),
                launch, manager);
    }
}
