/*
 * Stand-in server (see StandInServer): File/uploadTemp keeps each uploaded file and answers its
 * SiteFile (url, path, type as the app reads them); the kept files are served back under /files/.
 */
package standin.server;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

final class Files {

    private Files() {
    }

    static void register(StandInServer s) {
        s.routes.put("File/uploadTemp", call -> {
            if (call.files.isEmpty()) {
                throw new StandInServer.Fail(1, "没有文件");
            }
            Map.Entry<String, byte[]> upload = call.files.entrySet().iterator().next();
            String name = upload.getKey();
            long id = s.newId();
            JSONObject file = new JSONObject(true);
            file.put("path", "files/" + id + "/" + name);
            file.put("url", s.domain() + file.getString("path"));
            file.put("thumbnail", file.getString("url"));
            file.put("type", name.matches(".*\\.(mp4|3gp)$") ? 2 : name.matches(".*\\.(mp3|amr|wav|pcm)$") ? 3 : 1);
            s.files.put(id, file);
            s.fileBytes.put(file.getString("path"), upload.getValue());
            return file;
        });
    }
}
