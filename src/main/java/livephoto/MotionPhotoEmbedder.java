package livephoto;

import app.core.DebugLogger;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 动态照片嵌入器
 *
 * 将 MP4 视频嵌入 JPEG 尾部，生成动态照片：
 * 1. 在 JPEG 的 SOI (FF D8) 之后插入 XMP APP1 段（含 GCamera:MicroVideoOffset）
 * 2. 将 MP4 字节追加到 JPEG 尾部
 */
public final class MotionPhotoEmbedder {

    /**
     * 将已有的 MP4 嵌入到 JPEG 尾部。
     *
     * @param jpegPath  JPEG 文件路径（原地写入，替换为带 XMP + MP4 尾部的版本）
     * @param mp4Path   MP4 文件路径
     * @param durationUs 视频时长（微秒），用于 XMP GCamera:MicroVideoPresentationTimestampUs
     * @param legacyXmp true=仅旧版 GCamera XMP；false=另含 Camera/Container/OpCamera 字段
     * @param defaultFlags 默认参数掩码；0x10 置位时 legacyXmp 取默认值 false
     * @return true 成功，false 失败
     */
    public static boolean embedVideo(String jpegPath, String mp4Path,
                                     long durationUs, boolean legacyXmp, int defaultFlags) {
        if ((defaultFlags & 0x10) != 0) {
            legacyXmp = false;
        }
        try {
            File jpegFile = new File(jpegPath);
            File mp4File  = new File(mp4Path);

            if (!jpegFile.exists() || !mp4File.exists() || mp4File.length() == 0) {
                DebugLogger.writeLog("MotionPhotoEmbedder",
                    "embed 失败: 文件不存在或 MP4 为空 jpeg=" + jpegFile.exists() +
                    " mp4=" + mp4File.length());
                return false;
            }

            byte[] ogJpeg = java.nio.file.Files.readAllBytes(jpegFile.toPath());
            byte[] mp4    = java.nio.file.Files.readAllBytes(mp4File.toPath());

            // 简单验证 JPEG SOI 标记
            if (ogJpeg.length < 2 || ogJpeg[0] != (byte) 0xFF || ogJpeg[1] != (byte) 0xD8) {
                DebugLogger.writeLog("MotionPhotoEmbedder", "embed 失败: 非法 JPEG（无 SOI）");
                return false;
            }

            int mp4Offset = mp4.length;
            long ts = durationUs > 0 ? durationUs : 0L;

            DebugLogger.writeLog("MotionPhotoEmbedder", "embed: offset=" + mp4Offset + " durationUs=" + ts + " legacyXmp=" + legacyXmp);

            // XMP 包；非 legacy 时另含 Camera/Container/OpCamera 字段
            StringBuilder xmpSb = new StringBuilder();
            xmpSb.append("<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>")
                  .append("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\" x:xmptk=\"NorteMex\">")
                  .append("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">")
                  .append("<rdf:Description rdf:about=\"\" ")
                  .append("xmlns:GCamera=\"http://ns.google.com/photos/1.0/camera/\" ")
                  .append("GCamera:MicroVideo=\"1\" ")
                  .append("GCamera:MicroVideoVersion=\"1\"");
            xmpSb.append(" GCamera:MicroVideoOffset=\"").append(mp4Offset).append("\"");
            if (legacyXmp) {
                xmpSb.append(" GCamera:MicroVideoPresentationTimestampUs=\"").append(ts).append("\"").append("/>");
            } else {
                xmpSb.append(" GCamera:MicroVideoPresentationTimestampUs=\"").append(ts).append("\"")
                      .append(" xmlns:Camera=\"http://ns.google.com/photos/1.0/camera/\" ")
                      .append("xmlns:Container=\"http://ns.google.com/photos/1.0/container/\" ")
                      .append("xmlns:Item=\"http://ns.google.com/photos/1.0/container/item/\" ")
                      .append("xmlns:OpCamera=\"http://ns.oplus.com/photos/1.0/camera/\" ")
                      .append("Camera:MotionPhoto=\"1\" ")
                      .append("Camera:MotionPhotoVersion=\"1\"");
                xmpSb.append(" Camera:MotionPhotoPresentationTimestampUs=\"").append(ts).append("\"");
                xmpSb.append(" OpCamera:MotionPhotoOwner=\"oplus\" ")
                      .append("OpCamera:OLivePhotoVersion=\"2\"");
                xmpSb.append(" OpCamera:VideoLength=\"").append(mp4Offset).append("\"");
                xmpSb.append(" OpCamera:MotionPhotoPrimaryPresentationTimestampUs=\"").append(ts).append("\">");
                xmpSb.append("<Container:Directory><rdf:Seq>")
                      .append("<rdf:li rdf:parseType=\"Resource\">")
                      .append("<Container:Item rdf:parseType=\"Resource\">")
                      .append("<Item:Semantic>Primary</Item:Semantic>")
                      .append("<Item:Mime>image/jpeg</Item:Mime>")
                      .append("<Item:Length>0</Item:Length>")
                      .append("<Item:Padding>").append(0).append("</Item:Padding>")
                      .append("</Container:Item></rdf:li>")
                      .append("<rdf:li rdf:parseType=\"Resource\">")
                      .append("<Container:Item rdf:parseType=\"Resource\">")
                      .append("<Item:Semantic>MotionPhoto</Item:Semantic>")
                      .append("<Item:Mime>video/mp4</Item:Mime>")
                      .append("<Item:Length>").append(mp4Offset).append("</Item:Length>")
                      .append("</Container:Item></rdf:li>")
                      .append("</rdf:Seq></Container:Directory></rdf:Description>");
            }
            xmpSb.append("</rdf:RDF></x:xmpmeta>")
                  .append("<?xpacket end=\"w\"?>");
            String xmp = xmpSb.toString();
            byte[] xmpBytes = xmp.getBytes(java.nio.charset.StandardCharsets.UTF_8);

            String ns         = "http://ns.adobe.com/xap/1.0/\u0000";
            byte[] nsBytes    = ns.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
            int segmentLength = nsBytes.length + xmpBytes.length + 2;
            if (segmentLength > 0xFFFF) {
                DebugLogger.writeLog("MotionPhotoEmbedder", "embed 失败: XMP 段过长");
                return false;
            }

            byte[] xmpSegment = new byte[4 + nsBytes.length + xmpBytes.length];
            xmpSegment[0] = (byte) 0xFF;
            xmpSegment[1] = (byte) 0xE1;
            xmpSegment[2] = (byte) ((segmentLength >> 8) & 0xFF);
            xmpSegment[3] = (byte) (segmentLength & 0xFF);
            System.arraycopy(nsBytes,  0, xmpSegment, 4,                   nsBytes.length);
            System.arraycopy(xmpBytes, 0, xmpSegment, 4 + nsBytes.length,  xmpBytes.length);

            // ── 写回 JPEG：SOI + XMP + 剩余 JPEG 数据 + MP4 ──
            try (FileOutputStream fos = new FileOutputStream(jpegFile)) {
                // SOI（2 bytes: FF D8）
                fos.write(ogJpeg, 0, 2);
                // XMP APP1 段
                fos.write(xmpSegment);
                // JPEG 剩余数据（从 offset 2 开始，即 SOI 之后）
                fos.write(ogJpeg, 2, ogJpeg.length - 2);
                // MP4 追加
                fos.write(mp4);
                fos.flush();
            }

            DebugLogger.writeLog("MotionPhotoEmbedder",
                "embed 成功: jpeg=" + jpegFile.length() +
                " (mp4=" + mp4Offset + " bytes 追加到尾部)");
            return true;
        } catch (Throwable e) {
            DebugLogger.logException("MotionPhotoEmbedder", "embed 异常", e);
            return false;
        }
    }

}
