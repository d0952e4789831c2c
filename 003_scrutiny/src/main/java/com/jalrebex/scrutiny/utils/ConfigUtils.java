/*
 * Turns a comma-separated list of key=value pairs into a tag map, logging and skipping any segment
 * that is not exactly one non-empty key and one non-empty value.
 */
package com.jalrebex.scrutiny.utils;

import com.jalrebex.scrutiny.config.Scrutiny;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigUtils {

  private static Logger LOG = LoggerFactory.getLogger(Scrutiny.class);

  private ConfigUtils(){

  }

  public static Map<String,String> parseGlobalTags(Optional<String> tagsString){
    Map<String, String> globalTags = new HashMap<>();

    if (tagsString != null && tagsString.isPresent()){
      String[] splitTags = tagsString.get().split(",");
      for (String splitTag : splitTags){
        String[] tagKeyValue = splitTag.split("=");
        // For example, "env=prod,region,a=b=c" keeps env=prod and drops "region" (one part) and
        // "a=b=c" (three parts); a repeated key keeps its last value.
        if (tagKeyValue.length != 2
            || tagKeyValue[0] == null || tagKeyValue[0].isEmpty()
            || tagKeyValue[1] == null || tagKeyValue[1].isEmpty()){
          LOG.error("Unable to split global tag segment [" + splitTag + "] into key and value!");
        }else{
          globalTags.put(tagKeyValue[0],tagKeyValue[1]);
        }
      }
    }
    return globalTags;
  }
}
