package com.velvitia.base.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {
    /**
     * 비트맵을 jpeg 로 compress 해서 저장합니다.
     * @param targetBitmap 저장할 비트맵
     * @param targetPath 저장할 경로
     * @return 저장 성공했으면 <b>true</b>
     */
    public static boolean saveJpeg(Bitmap targetBitmap, String targetPath) {
        // A null or recycled bitmap writes no file. Quality 100; an existing file at the path is
        // overwritten.
        if (targetBitmap == null || targetBitmap.isRecycled()) return false;
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(targetPath);
            boolean saved = targetBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
            fout.flush();
            fout.close();
            return saved;
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        catch (IOException e) {
            return false;
        }
        finally {
            if (fout != null) {
                try { fout.close(); } catch (IOException ignored) { }
            }
        }
    }

    /**
     * 이미지를 읽어서 orientation 값에 맞게 회전시킵니다.<br>
     * 크기의 절반이 maxSize 이상인 동안 크기를 2로 나눠서 <b>2^n</b> 값의 inSampleSize 로 읽습니다.<br>
     * maxSize 값이 0 이하면 scaling을 하지 않습니다.
     *
     * @param context Context
     * @param filePath 이미지 파일 경로
     * @param maxSize 이미지를 읽을때 scaling 기준
     * @return 읽어온 비트맵 이미지
     * @throws Exception 이미지 크기를 읽지 못하면 발생합니다.
     */
    public static Bitmap decodeScaled(Context context, String filePath, int maxSize) throws Exception {
        // Returns null for an empty path or an IOException. Throws if the bounds pass cannot read
        // the size.
        if (filePath == null ||"".equals(filePath)) {
            return null;
        }

        try {
            ExifInterface exif = new ExifInterface(filePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // maxSize 기준으로 inSampleSize 를 정함
            int sampleSize = 1;
            // maxSize of 0 or less skips the bounds pass and keeps sampleSize 1.
            if (maxSize > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) { // 파일이 깨져있는가?
                    throw new Exception("Error! Image not loaded");
                }

                int imageWidth = options.outWidth;
                int imageHeight = options.outHeight;

                // Halve while half the size is still at least maxSize. Example: 4000 wide with
                // maxSize 1000 goes 2000, then 1000, then stops at 500, giving sampleSize 4 and a
                // decoded width of 1000.
                while (true) {
                    // Orientations 6 and 8 are rotated 90 or 270 degrees below, so their height becomes the width.
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) { // 사진 방향이 옆으로 누워있으면 세로 사이즈 잰다.
                        if (imageHeight / 2 >= maxSize) {
                            imageWidth /= 2;
                            imageHeight /= 2;
                            sampleSize *= 2;
                        } else {
                            break;
                        }
                    } else {
                        if (imageWidth / 2 >= maxSize) {
                            imageWidth /= 2;
                            imageHeight /= 2;
                            sampleSize *= 2;
                        } else {
                            break;
                        }
                    }
                }
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap bitmapPreScaling = BitmapFactory.decodeFile(filePath, options);

            //fixing the orientation to normal otherwise the scaling can be on it's side.
            Bitmap bitmap = null;
            // Orientation 8 turns 270, 3 turns 180, 6 turns 90 clockwise; any other value keeps
            // the decoded bitmap. rotate recycles the bitmap it replaces.
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_270:
                bitmap = rotate(bitmapPreScaling, 270);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                bitmap = rotate(bitmapPreScaling, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                bitmap = rotate(bitmapPreScaling, 90);
                break;
            default:
                bitmap = bitmapPreScaling;
                break;
            }
            Logger.verbose("ImageUtil decodeBitmap scale : " + sampleSize + ", ok");
            return bitmap;
        } 
        catch (IOException e1) {
            e1.printStackTrace();
            return null;
        }
    }

    /**
     * Scaling처리된 이미지(Bitmap)을 가져옵니다.<br>
     * 크기의 절반이 maxSize 이상인 동안 크기를 2로 나눠서 <b>2^n</b> 값의 inSampleSize 로 읽습니다.<br>
     * 읽은 비트맵의 width 가 maxSize 보다 크면 width 가 maxSize 가 되도록 줄입니다.<br>
     * 실패하면 null 을 반환합니다.
     * 
     * @param context Context
     * @param filePath 읽어올 파일 경로
     * @param maxSize 비트맵을 로딩하기 위한 최대 사이즈
     * @return 비트맵 이미지 객체
     */
    public static Bitmap loadScaledBitmap(Context context, String filePath, int maxSize) {
        // Never throws. The bounds-pass Exception, a null decode and an OutOfMemoryError all end
        // in the catch and return null.
        if (filePath == null || "".equals(filePath)) return null;
        File targetFile = new File(filePath);
        if (!targetFile.exists()) return null;

        try {
            ExifInterface exif = new ExifInterface(filePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // maxSize 기준으로 inSampleSize 를 정함
            int sampleSize = 1;
            if (maxSize > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) { // 파일이 깨져있는가?
                    throw new Exception("Error! Image not loaded");
                }

                int imageWidth = options.outWidth;
                int imageHeight = options.outHeight;

                while (true) {
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) { // 사진 방향이 옆으로 누워있으면 세로 사이즈 잰다.
                        if (imageHeight / 2 >= maxSize) {
                            imageWidth /= 2;
                            imageHeight /= 2;
                            sampleSize *= 2;
                        } else {
                            break;
                        }
                    } else {
                        if (imageWidth / 2 >= maxSize) {
                            imageWidth /= 2;
                            imageHeight /= 2;
                            sampleSize *= 2;
                        } else {
                            break;
                        }
                    }
                }
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap bitmapPreScaling = BitmapFactory.decodeFile(filePath, options);

            //fixing the orientation to normal otherwise the scaling can be on it's side.
            Bitmap bitmap = null;
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_270:
                bitmap = rotate(bitmapPreScaling, 270);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                bitmap = rotate(bitmapPreScaling, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                bitmap = rotate(bitmapPreScaling, 90);
                break;
            default:
                bitmap = bitmapPreScaling;
                break;
            }

            // Exact width cap after power-of-two sampling. Example: 1500x1000 with maxSize 1000
            // becomes 1000x666 by integer division.
            if (bitmap.getWidth() > maxSize) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, maxSize, maxSize * bitmap.getHeight() / bitmap.getWidth(), true);
                // createScaledBitmap can hand back the same bitmap, so recycle only when a new one
                // was made.
                if (!bitmap.equals(scaled)) {
                    bitmap.recycle();
                }
                return scaled;
            } else {
                return bitmap;
            }
        } 
        catch (Throwable e) {
            e.printStackTrace();
            if ( e instanceof OutOfMemoryError ) {
                System.gc();
            }
        }
        return null;
    }

    /**
     * 비트맵 이미지를 시계방향으로 주어진 각도만큼 회전시킵니다.
     * 
     * @param originalBitmap 회전하고자 하는 비트맵
     * @param angle 회전시킬 각도
     * @return 회전시킨 비트맵. 회전에 실패한 경우 원본을 그대로 반환.
     */
    public static Bitmap rotate(Bitmap originalBitmap, int angle) {
        // On success the input is recycled, so callers must use only the returned bitmap. On
        // OutOfMemoryError the input comes back unrecycled.
        if (angle == 0 || originalBitmap == null) {
            return originalBitmap;
        }

        Matrix matrix = new Matrix();
        // Rotates about the centre; createBitmap sizes the output to the rotated bounds, so 90 and
        // 270 swap width and height.
        matrix.setRotate(angle, (float) originalBitmap.getWidth() / 2, (float) originalBitmap.getHeight() / 2);
        try {
            Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
            if (originalBitmap != rotatedBitmap) {
                originalBitmap.recycle();
                originalBitmap = rotatedBitmap;
            }
        } 
        catch (OutOfMemoryError e) {
            // 이미지 회전에 실패하면 원본 비트맵을 그대로 둠.
        }

        return originalBitmap;
    }

}
