package com.zaldatix;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.PrintWriter;

/**
 * Platform log helper: LogReaderWriter picks the implementation for the platform and calls these
 * methods by reflection.
 */
public interface LogHelperInf
{
    File getLOGSDirectoryPath(String subPath);

    PrintWriter openFileToWrite(String subPath, String fname);

    BufferedInputStream openFileToRead(String subPath, String fname);
}
