/*
 * Runs as a scheduled task that reads the selected attachments from params and looks up each one's
 * stored name and location. It streams every file into an in-memory zip, placing each file in a
 * folder named by its type. Entry names are checked against those already written, so a repeated
 * name gets a counter. After the zip is closed, its bytes go into the temporary file cache with a
 * timeout. The download url and the list of entry names are then fed back to the caller as custom
 * data.
 */
package kd.sihc.soecadm.business.application.service.allattachmentdownload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.common.io.ByteStreams;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.sihc.soecadm.business.servicehelper.ServiceFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 纪实表附件批量下载任务：把选中附件的文件按“类型名/文件名”打成一个压缩包，存入临时文件，回传其下载地址 url 和所含文件 files
 */
public class AppRemRecShowAndCloseDownLoadTask extends AbstractTask {

    /**
     * 压缩包在临时文件中保留的秒数
     */
    private static final int ARCHIVE_TIMEOUT = 3600;

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        AllAttachmentDownloadApplicationService attService = ServiceFactory.getService(AllAttachmentDownloadApplicationService.class);
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // Each map is read for attPkId as a Long and for typeName; calling size() on a missing
        // list would throw a NullPointerException.
        List<Map<String, Object>> attachments = (List<Map<String, Object>>) params.get("appremregids");
        List<String> files = new ArrayList<>(attachments.size());
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            for (Map<String, Object> attachment : attachments) {
                Map<String, Object> info = attService.getAttachmentFieldInfo((Long) attachment.get("attPkId"));
                // An empty info map skips the attachment entirely, so it gets no zip entry and
                // does not appear in files.
                if (info.isEmpty()) {
                    continue;
                }
                // The name is made unique before the entry is opened; two "outline.docx" files of
                // type "Talk" become "Talk/outline.docx" and "Talk/outline(2).docx".
                String file = uniqueName(files, attachment.get("typeName") + "/" + info.get("name"));
                zip.putNextEntry(new ZipEntry(file));
                try (InputStream in = fileService.getInputStream(storedPath((String) info.get("url")))) {
                    ByteStreams.copy(in, zip);
                }
                zip.closeEntry();
                // The name is recorded only after its bytes are written; a failed read leaves the
                // loop through the IOException.
                files.add(file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, Object> data = new HashMap<>(2);
        // toByteArray is called after the try block has closed the zip, so the archive is
        // complete, including its central directory, when it is cached.
        data.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl("attachments.zip", new ByteArrayInputStream(archive.toByteArray()), ARCHIVE_TIMEOUT));
        data.put("files", files);
        feedbackCustomdata(data);
    }

    /**
     * 压缩包内不重名的条目名：已有同名条目时在扩展名前加序号，如“任职谈话/谈话提纲(2).docx”
     */
    private static String uniqueName(List<String> files, String file) {
        String name = file;
        // A dot counts as the extension only if it falls after the last slash; "a.b/c" has no
        // extension and becomes "a.b/c(2)", while "t/x.docx" becomes "t/x(2).docx".
        int dot = file.lastIndexOf('.') > file.lastIndexOf('/') ? file.lastIndexOf('.') : file.length();
        // Each candidate is built from the original name, so the counter climbs 2, 3, … until no
        // entry in files has that name.
        for (int i = 2; files.contains(name); i++) {
            name = file.substring(0, dot) + "(" + i + ")" + file.substring(dot);
        }
        return name;
    }

    /**
     * 附件文件的存储路径：url 为下载地址时取其 path 参数（URL 编码与否皆可），否则 url 即存储路径
     */
    private static String storedPath(String url) throws IOException {
        // Takes the path query value up to the next "&" and URL-decodes it, so
        // "…?path=%2Fa%2Fb.pdf&x=1" gives "/a/b.pdf".
        String path = url.contains("path=") ? URLDecoder.decode(StringUtils.substringBefore(StringUtils.substringAfter(url, "path="), "&"), "UTF-8") : url;
        return FilePathUtil.dealPath(path, "attach");
    }
}
