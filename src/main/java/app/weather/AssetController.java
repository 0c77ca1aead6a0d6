/*
 * Loads files from the app's assets through one AssetManager: audio clips as file descriptors
 * under a language-specific path, raw streams, whole text files as strings, and byte copies to a
 * file path. getInstance(Context) creates the single instance, and getSharedInstance() only
 * returns it. Each loader logs I/O errors and returns null, a marker string or nothing instead of
 * throwing.
 */
package app.weather;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ralsaria.mapslibrary.AppStrings;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetController {
    /**
     * Comes from the constructor's Context and is used by every loader below.
     */
    private final AssetManager assets;
    private final BitmapFactory.Options options;
    /**
     * Only getInstance assigns this, so it stays null until that first call.
     */
    private static AssetController instance;
    private final Context context;

    /**
     * Read once at construction and built into every audio path this instance makes.
     */
    private final String languageCode;
    public static AssetController getSharedInstance(){

        // Only logs here; if getInstance was never called, the caller still receives null.
        if( instance == null) {
            Log.v("smma", "AssetController.sharedInstance(): has to be initialized with a context reference before accessing it this way! trying emergency bootup...");
        }
        return instance;

    }

    public static AssetController getInstance(Context context){

        // The first caller's Context is kept, and contexts passed on later calls are ignored.
        if( instance == null) {
            instance = new AssetController(context);
        }
        return instance;

    }


    private AssetController(Context context) {
        this.context = context;
        assets = context.getAssets();
        options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        languageCode=context.getString(AppStrings.languageCode);

    }

    public AssetFileDescriptor openAudioFd(String fileName){
        AssetFileDescriptor adf=null;
        // For example, fileName "rain" with code "en" gives audio/en/rain_en.m4a. Any IOException
        // from openFd leaves adf null.
        String filePath="audio/"+languageCode+"/"+fileName+"_"+languageCode+".m4a";
        try {
            adf = assets.openFd(filePath);
        } catch (IOException e) {
            Log.v("smma","AssetController could get adf for:"+filePath);

        }
        return adf;


    }

    public InputStream openAsset(String fileName){
        try {
            return assets.open(fileName);
        } catch (IOException e) {
            Log.v("smma", "AssetController: Problem with getAssetFile:" +fileName+ " Error:"+e.getMessage());
        }
        return null;
    }

    public String readAssetAsString(String fileName) {
        InputStream inputStream = openAsset(fileName);
        if (inputStream == null) {
            // Returns this text instead of null, so callers always get a string.
            return "File Not Found: " + fileName;
        }

        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuilder sb = new StringBuilder();
        String line;
        String newLine = System.getProperty("line.separator");

        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                // Every line gets the platform separator, the last one included, so text without a
                // final newline gains one, and an empty file yields an empty string.
                sb.append(newLine);
            }
        } catch (IOException e) {
            Log.v("smma", "AssetController.getFileAsString:");
            e.printStackTrace();
        } finally {
            try {
                reader.close();
                inputStreamReader.close();
                inputStream.close();
            } catch (IOException e) {
                Log.e("smma", "Error closing resources for file: " + fileName, e);
            }
        }

        // If a read fails partway, the lines read before the failure are returned.
        return sb.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }


    /**
     * Copies the {@code relativeAssetPath} of the assets folder to the {@code
     * absoluteDestPath}.
     *
     * @param relativeAssetPath The relative path of the file assets source (with
     *                          the assets folder as root).
     * @param abootluteDestPath The destination absolute file path.
     */
    public void copyAssetToFile(String relativeAssetPath, String abootluteDestPath) {
        // The resources close in reverse order, even on failure. Any exception, including a
        // missing asset, is only logged, and bytes already written stay in the destination file.
        try (InputStream stream = assets.open(relativeAssetPath);
             FileOutputStream output = new FileOutputStream(abootluteDestPath);
             BufferedOutputStream out = new BufferedOutputStream(output);) {


            byte[] data = new byte[1024];
            int rb;
            while ((rb = stream.read(data)) > 0)
                out.write(data, 0, rb);
            out.flush();
        } catch (Exception e) {

            Log.v("Db", "Pathissue: relative" + relativeAssetPath + " absolute:" + abootluteDestPath + " error:" + e.getMessage());
        }
    }


}
