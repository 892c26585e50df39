/*
 * Loads the asset named fileName plus ".properties" once, in the constructor, and answers lookups
 * from it. If the asset cannot be opened, pro stays null and every getArg returns null.
 */
package com.xf.bridge.parser;

import com.xf.bridge.tool.ActivityTool;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DomProParser {
    private String fileName;
    private Properties pro;
    private InputStream fis;
    public DomProParser(String fileName){
        this.fileName=fileName;
        try {
            fis= ActivityTool.getAssetManager().open(fileName+".properties");
            pro=new Properties();
            pro.load(fis);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public String getArg(String argName){
        if(pro!=null){
            return pro.getProperty(argName);
        }
        return null;
    }
}
