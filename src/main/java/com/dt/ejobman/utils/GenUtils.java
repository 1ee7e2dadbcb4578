/*
 * Static helpers for gated debug logging, permission checks, email validation and masking parts of
 * a string with a replacement character.
 */
package com.dt.ejobman.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.util.Patterns;

public class GenUtils {
    /**
     * Off by default; AppSecret's unlock sets it, and until then Log drops every message.
     */
    public static boolean shouldLog=false;
    public static void Log(String TAG,String msg)
    {
        if(shouldLog)
        {
            Log.d(TAG,msg);
        }
    }
    /**
     * Stops at the first permission that is not granted; an empty array returns true.
     */
    public static boolean checkPermissionsGranted(Context ctx,String[] permissions){
        for(String perm : permissions){
            if( PermissionChecker.checkSelfPermission(ctx,perm)!=PermissionChecker.PERMISSION_GRANTED){
               return false;
            }
        }
        return true;

    }

    /**
     * An empty array, which is what a cancelled request gives, returns true.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
  public static final boolean isValidEmail(CharSequence target) {
    if (target == null) {
       return false;
    } else {
       return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
 } 
  /**
   * Replaces the characters from index from through index to, both inclusive, only when to is
   * below the length: "12345678" with '*', 2, 5 gives "12****78"; shorter input comes back
   * unchanged.
   */
  public static String maskValueByRange(String value,char replacement,int from,int to)
  {
       if(!(value== null) &&!value.isEmpty() && value.length()>=from && value.length()>to) {
           StringBuilder stringValue = new StringBuilder(value);
           for(int i=from;i<=to;i++) {
               stringValue.setCharAt(i, replacement);
           }
          value=stringValue.toString();
        }

    return value;

  }
/**
 * Keeps the last visibleCharLengthsFromEnd characters: "1234567890" with 4 gives "******7890".
 * Input shorter than that, or any exception, returns the value unchanged.
 */
public static String maskValueByVisibility(String value,char replacement,int visibleCharLengthsFromEnd)
  {
       try{ 
       if(!(value== null) && !value.isEmpty() && value.length()>=visibleCharLengthsFromEnd) {
           int to =value.length()-visibleCharLengthsFromEnd;
           StringBuilder stringValue = new StringBuilder(value);
           for(int i=0;i<to;i++) {
               stringValue.setCharAt(i, replacement);
           }
          value=stringValue.toString();
        }
       }catch (Exception e)
       {

       }
       finally {
           return value;
       }



  }
}
