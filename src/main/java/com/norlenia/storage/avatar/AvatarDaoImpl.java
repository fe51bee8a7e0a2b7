/*
 * Stores avatar and related images as files named by phone number plus ".jpg", in a folder chosen
 * from the request format. That folder sits under the app's external pictures directory when
 * external storage is mounted, and otherwise under a private internal directory. saveAvatar writes
 * raw bytes to that path, and getAvatar reads the same path back, decodes it into a Bitmap and
 * takes the file's last-modified time as the timestamp. isAvatarPresent only checks whether the
 * file exists. Every call resolves the folder again, so a change in storage state between a save
 * and a read can point them at different folders.
 */
package com.norlenia.storage.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.norlenia.App;
import com.norlenia.logger.Logger;
import com.norlenia.model.AvatarModel;
import com.norlenia.request.RequestParam;
import com.norlenia.utils.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <h1>AvatarDaoImpl</h1>
 * AvatarDaoImpl implementation of {@link BaseAvatarDao}.
 * AvatarDaoImpl provides implementation for avatar save and fetch
 * AvatarDaoImpl saves avatar in external storage, if available else into internal storage directory.
 */

public class AvatarDaoImpl implements BaseAvatarDao {

    /**
     * These folder names are compile-time constants because getDirectoryName uses them as the
     * values of the format switch.
     */
    private static final String BRANDING_IMAGE_DIRECTORY = "branding";
    private static final String HOODLE_DIRECTORY = "holaa_hoodle";
    private static final String CONTACT_CARD_DIRECTORY = "contact_card";
    private static final String AVATAR_DIRECTORY_THUMBNAIL = "avatar_thumbnail";
    private static final String AVATAR_DIRECTORY = "avatar";
    public static final String TAG = "AvatarDaoImpl";

    @Override
    public AvatarModel getAvatar(String phoneNumber, int format) {
        // A model is returned even when no file exists; it then carries the path but no bitmap or
        // timestamp.
        AvatarModel avatarModel = getAvatarFromDeviceStorage(phoneNumber, format);
        // The phone number is normalised with addPlusToPhoneNo only on the returned model. The
        // file lookup above uses the number exactly as passed.
        avatarModel.setPhoneNumber(Utilities.addPlusToPhoneNo(phoneNumber));
        return avatarModel;
    }

    @Override
    public void saveAvatar(String phoneNumber, byte[] imageBytes, int format) {
        saveAvatarInDeviceStorage(phoneNumber, imageBytes,format);
    }

    /* Checks if external storage is available for read and write */
    private boolean isExternalStorageWritable() {
        try {
            String state = Environment.getExternalStorageState();
            // Only the MEDIA_MOUNTED state counts as writable; read-only and every other state
            // fall back to internal storage.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                return true;
            }
        } catch (NullPointerException e) {
            Logger.error(e.getMessage(), e);
        }
        return false;
    }

    private AvatarModel getAvatarExternalStorageAbsolutepath(int format) {
        String fileDirecory=getDirectoryName(format);
        // The folder is a child of the app-specific external Pictures directory, named after the
        // format.
        File avatarHolaaFolder = new File(App.getInstance().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES),fileDirecory);
        if (!avatarHolaaFolder.exists()) {
            // mkdir creates only this last folder level, and its result is not checked.
            avatarHolaaFolder.mkdir();
        }
        AvatarModel avatarModel = new AvatarModel();
        // The trailing separator lets getPathForAvatarImage append the file name directly.
        avatarModel.setPath(avatarHolaaFolder.getAbsolutePath() + File.separator);
        return avatarModel;
    }

    private AvatarModel getAvatarInternalFolderAbsolutepath(int format) {
        String fileDirecory=getDirectoryName(format);
        // getDir with MODE_PRIVATE creates the directory if needed and keeps it private to the
        // app.
        File avatarHolaaFolder = App.getInstance().getApplicationContext().getDir(fileDirecory, Context.MODE_PRIVATE);
        AvatarModel avatarModel = null;
        if (null != avatarHolaaFolder) {
            avatarModel = new AvatarModel();
            avatarModel.setPath(avatarHolaaFolder.getAbsolutePath() + File.separator);
        } else {
            Logger.warn("avatar Folder is null. Returning null");
        }
        return avatarModel;
    }


    private void saveAvatarInDeviceStorage(String phoneNumber, byte[] imageBytes,int format) {
        AvatarModel avatarModel = getPathForAvatarImage(phoneNumber, format);
        String avatarFolderPath = avatarModel.getPath();
        if (avatarFolderPath != null) {
            File avatarFile = new File(avatarFolderPath);
            // When the file is new this timestamp cannot be applied yet, but the write below sets
            // the modification time that getAvatarFromDeviceStorage later reports.
            avatarFile.setLastModified(System.currentTimeMillis());
            FileOutputStream fileOutputStream = null;
            try {
                // FileOutputStream truncates an existing file, so a new save fully replaces the
                // old image.
                fileOutputStream = new FileOutputStream(avatarFile);
                fileOutputStream.write(imageBytes);
                fileOutputStream.flush();
                fileOutputStream.close();
                Logger.debug(TAG, "***saveAvatarInDeviceStorage **** File saved. :: avatarFolderPath:" + avatarFolderPath);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Logger.debug(TAG, "***saveAvatarInDeviceStorage **** File not found. :: avatarFolderPath:" + avatarFolderPath);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                Utilities.closeQuietly(fileOutputStream);
            }
        }
    }

    private AvatarModel getPathForAvatarImage(String phoneNumber,int format) {
        AvatarModel avatarModel = getBaseFolderPath(null,format);
        String filePath = avatarModel.getPath();
        if (filePath != null) {
            // For example, phone "15551234567" with the thumbnail format on mounted external
            // storage gives ".../Pictures/avatar_thumbnail/15551234567.jpg". The number is used
            // verbatim, so a leading "+" becomes part of the file name.
            filePath += phoneNumber + ".jpg";
            avatarModel.setPath(filePath);
        }
        return avatarModel;
     }

    public AvatarModel getBaseFolderPath(AvatarModel avatarModel, int format) {
        AvatarModel avatarAbsolutePathModel = null;
        //check  if external storage is present or not.
        if (isExternalStorageWritable()) {
            avatarAbsolutePathModel = getAvatarExternalStorageAbsolutepath(format);
        } else {
            avatarAbsolutePathModel = getAvatarInternalFolderAbsolutepath(format);
        }
        return avatarAbsolutePathModel;
    }

    private AvatarModel getAvatarFromDeviceStorage(String phoneNumber, int format) {
        AvatarModel avatarModel = getPathForAvatarImage(phoneNumber,format);
        String avatarPath = avatarModel.getPath();
        if (avatarPath != null) {
            FileInputStream fiStream = null;
            try {
                File avatarFile = new File(avatarPath);
                // A missing file is not an error; the model is returned without a bitmap.
                if (avatarFile != null && avatarFile.exists()) {
                    fiStream = new FileInputStream(avatarFile);
                    // decodeStream returns null for data it cannot decode, so a corrupt file
                    // yields a null bitmap but still sets the timestamp.
                    Bitmap avatarBitmap = BitmapFactory.decodeStream(fiStream);
                    avatarModel.setBitmap(avatarBitmap);
                    avatarModel.setTimestamp(avatarFile.lastModified());
                    fiStream.close();
                }
            } catch (Exception e) {
                Logger.error("AvatarDaoImpl ::getAvatarFromDeviceStorage::error in fetching avatar");
                e.printStackTrace();
            }
        }
        return avatarModel;
    }

    public boolean isAvatarPresent(int format, String phoneNumber) {
        // Removing "+" first means "+15551234567" and "15551234567" both check the same file.
        phoneNumber = phoneNumber.replace("+", "");
        String filePath = getPathForAvatarImage(phoneNumber, format).getPath();
        if(filePath != null){
            File f = new File(filePath);
            if (f.exists()) {
                return true;
            } else {
                return false;
            }
        }else{
            return false;
        }
    }

     private String getDirectoryName(int format){
        // The thumbnail, contact card, hoodle save image and branding image formats get their own
        // folders; REQUEST_AVATAR and any other value use the plain avatar folder.
        String fileName=AVATAR_DIRECTORY;
        switch (format){
            case RequestParam.REQUEST_AVATAR:
                break;
            case RequestParam.REQUEST_THUMBNAIL:
                fileName=AVATAR_DIRECTORY_THUMBNAIL;
                break;
            case RequestParam.REQUEST_CONTACT_CARD:
                fileName=CONTACT_CARD_DIRECTORY;
                break;
            case RequestParam.REQUEST_HOODLE_SAVE_IMAGE:
                fileName =HOODLE_DIRECTORY;
                break;
            case RequestParam.REQUEST_BRANDING_IMAGE:
                fileName=BRANDING_IMAGE_DIRECTORY;
                break;
        }
        return fileName;
    }
}
