/*
 * Audits a read-only copy of cloud sync data before any two-way exchange is allowed, and keeps the
 * result. ensureAudit first checks that every key file unwraps, then either reuses the saved audit
 * or runs audit. audit validates each mirrored card, decrypts and hashes the attachment blobs,
 * counts the source kinds and builds the blocker messages. The result is stored encrypted under
 * the credential binding through save and load. read flags a saved audit as stale when the cloud
 * heads or the mirror stamp have changed, and summary turns an audit into text. Cloud writes stay
 * disabled: requireCloudWrite throws, and every audit records cloudWriteAllowed as false.
 */
package ru.zalnerio.android;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class SyncIntegrity {
    // Known persistent-card fields; any other non-underscore field is
    // reported as a blocker instead of silently discarded.
    static final Set<String>CARD_FIELDS=new HashSet<>(Arrays.asList(
        "Id","Title","Text","Tags","TagOrder","Marks","Annotations","KeePassPending",
        "KeePassPackagedAt","ExcludedAutoTags","Folder","FolderAutoAssignBlocked","Description",
        "Abbreviation","SnippetSet","TextFormat","CodeLanguage","RichHtml","RichRtf","LocalOnly",
        "Files","Favorite","Deleted","Purged","Source","Created","Updated","LastCaptured",
        "LastCaptureSource","CaptureCount","OriginalJson","Revision","Clock","Task","VaultFields"));

    /**
     * Throws on every call, so any path that reaches it stops before writing to the cloud.
     */
    static void requireCloudWrite(){throw new SecurityException("Двусторонняя запись ещё не разрешена. Облако доступно только для чтения.");}

    /**
     * The stale check comes before the sources check, so a stale audit shows only the refetch
     * message even though it still holds counts. An empty object, as returned by load when no file
     * exists, gives the "not checked" message.
     */
    static String summary(JSONObject audit){
      if(audit.optBoolean("stale"))
        return"Снимок изменился; проверка его связей ещё не подтверждена. Повторите получение. Облако только для чтения.";
      if(!audit.has("sources"))return"Полная копия ещё не проверена. Выполните получение данных.";
      StringBuilder out=new StringBuilder();
      out.append("Файлов обмена: ").append(audit.optInt("sources")).append('\n');
      out.append("Обычная библиотека: ").append(audit.optInt("ordinary"))
          .append(" · сейф: ").append(audit.optInt("vault"))
          .append(" · расширения: ").append(audit.optInt("extensions")).append('\n');
      out.append("Актуальных карточек: ").append(audit.optInt("cards")).append('\n');
      out.append("Вложений: ").append(audit.optInt("attachments"))
          .append(", не получены: ").append(audit.optInt("missingAttachments")).append('\n');
      out.append("\nПодготовка двустороннего обмена:");
      // A missing blockers array leaves only the heading line.
      JSONArray blockers=audit.optJSONArray("blockers");
      if(blockers!=null)for(int i=0;i<blockers.length();i++)out.append("\n• ").append(blockers.optString(i));
      return out.toString();
    }

    /**
     * Each of the four keys must hold a JSON string, and an absent key fails too because opt
     * returns null.
     */
    static void validateCard(JSONObject card) throws Exception {
      for(String key:new String[]{"Id","Revision","Title","Text"})
        if(!(card.opt(key) instanceof String))throw new IOException("Неверный тип поля карточки");
      // Id must be 1 to 256 characters long, and Revision must not be empty.
      if(card.getString("Id").isEmpty()||card.getString("Id").length()>256||card.getString("Revision").isEmpty())
        throw new IOException("Неверный ID или ревизия");
      JSONObject clock=card.optJSONObject("Clock");
      if(card.has("Clock")&&clock==null)throw new IOException("Неверные часы карточки");
      // Each clock value is read with getLong, so a non-numeric value throws a JSONException and a
      // negative one is rejected.
      if(clock!=null)for(Iterator<String>it=clock.keys();it.hasNext();)if(clock.getLong(it.next())<0)throw new IOException("Отрицательные часы карточки");
      JSONArray files=card.optJSONArray("Files");
      if(card.has("Files")&&files==null)throw new IOException("Неверный тип вложений");
      // Each attachment reference needs a 32-hex Id, a 64-hex Sha256 and a Size from 0 to 16777216
      // inclusive, which is 16 MiB.
      if(files!=null)for(int i=0;i<files.length();i++){JSONObject file=files.getJSONObject(i);if(!file.getString("Id").matches("[a-fA-F0-9]{32}")||!file.getString("Sha256").matches("[a-fA-F0-9]{64}")||file.getLong("Size")<0||file.getLong("Size")>16777216)throw new IOException("Неверная ссылка вложения");}
    }

    /**
     * Throws on the first bad key file, so an audit never starts with a password that fails to
     * unwrap any key.
     */
    static void verifyKeys(CloudArchive archive,JSONObject credentials,DriveReadOnly.Stop stop)throws Exception{
      JSONArray files=archive.files();
      for(int i=0;i<files.length();i++){
        JSONObject file=files.getJSONObject(i);
        if(!file.getString("name").matches("c2s3-k-[a-f0-9]{32}\\.key"))continue;
        // Each key file is read with a 65536-byte cap and unwrapped with the account password; the
        // result must be exactly 32 bytes and is zeroed afterwards.
        byte[]key=WindowsEnvelope.passwordEnvelope(archive.bytes(file,65536,stop),credentials.getString("password").toCharArray(),false);
        try{if(key.length!=32)throw new IOException("Неверный ключ обмена");}
        finally{Arrays.fill(key,(byte)0);}
      }
    }

    /**
     * Key verification runs on every call, even when the cached audit is reused.
     */
    static JSONObject ensureAudit(Context context,Store store,JSONObject credentials,WindowsMirror mirror,CloudArchive archive,DriveReadOnly.Stop stop)throws Exception{
      verifyKeys(archive,credentials,stop);
      JSONObject audit=load(context,store,credentials);
      // The audit is recomputed when the file is missing or unchecked, marked stale, or out of
      // date. For example, a saved heads value of "A" against current heads of "B" triggers a full
      // audit.
      if(!audit.has("sources")||audit.optBoolean("stale")||
          !audit.optString("mirrorStamp").equals(mirror.deltaStamp())||
          !audit.optString("heads").equals(archive.current().optString("heads")))audit=audit(context,store,credentials,mirror,archive,stop);
      return audit;
    }

    static JSONObject audit(Context context,Store store,JSONObject credentials,WindowsMirror mirror,CloudArchive archive,DriveReadOnly.Stop stop)throws Exception{
      JSONArray files=archive.files();
      // Turns a Stop exception into a true return, giving mirror.current a cancellation check it
      // can poll.
      JSONArray cards=mirror.current(()->{try{stop.check();return false;}catch(Exception e){return true;}});
      Set<String>names=new HashSet<>();
      Set<String>unknown=new TreeSet<>();
      int ordinary=0,vault=0,extension=0,unsupported=0;
      // Any kind other than ordinary or vault counts as an extension. A missing or empty
      // md5Checksum counts as unsupported.
      for(int i=0;i<files.length();i++){JSONObject f=files.getJSONObject(i);names.add(f.getString("name"));switch(f.getString("kind")){case"ordinary":ordinary++;break;case"vault":vault++;break;default:extension++;}if(f.optString("md5Checksum").isEmpty())unsupported++;}
      Set<String>snapshots=new HashSet<>();
      // Caches unwrapped attachment keys by key id so that each key file is decrypted once per
      // audit. The finally block zeroes them even when validation throws.
      Map<String,byte[]>keys=new HashMap<>();
      int cardConflicts=0,missingAttachments=0;
      try{
      for(int i=0;i<cards.length();i++){
        stop.check();
        JSONObject card=cards.getJSONObject(i);validateCard(card);
        if(card.optBoolean("_HasConflicts")||card.optBoolean("_Conflict"))cardConflicts++;
        // Fields that start with an underscore are skipped. Any other field not in CARD_FIELDS
        // goes into a TreeSet, so the names are sorted and counted once across all cards.
        for(Iterator<String>it=card.keys();it.hasNext();){String key=it.next();if(!key.startsWith("_")&&!CARD_FIELDS.contains(key))unknown.add(key);}        JSONArray atts=card.optJSONArray("Files");if(atts==null)continue;
        for(int a=0;a<atts.length();a++){
          JSONObject file=atts.getJSONObject(a);
          // Deduplicates on Id:Sha256, so one attachment version referenced by several cards is
          // checked and counted once. The set size becomes the attachments total.
          if(!snapshots.add(file.getString("Id")+":"+file.getString("Sha256")))continue;
          boolean present=false;
          // This name scan is looser than the regex in verifyAttachment. A file named
          // c2s3-b-x-<Id>.bin counts as present, yet it matches no blob there and fails with "not
          // confirmed".
          for(String name:names)if(name.startsWith("c2s3-b-")&&name.endsWith("-"+file.getString("Id")+".bin"))present=true;
          if(!present)missingAttachments++;
          else verifyAttachment(archive,file,credentials,keys,stop);
        }
      }
      }finally{for(byte[]key:keys.values())Arrays.fill(key,(byte)0);}
      WindowsCatalog catalog=mirror.catalog();
      // Counts catalog objects whose _Kind is outside the six handled kinds.
      int catalogUnknown=0;for(JSONObject object:catalog.objects.values())if(!Arrays.asList("folder","tag","filter","set","view","order").contains(object.optString("_Kind")))catalogUnknown++;
      JSONArray blockers=new JSONArray();
      if(catalogUnknown>0)blockers.put("Неизвестные виды каталога сохранены: "+catalogUnknown);
      // Cloud objects that have disappeared are recorded as a blocker but not removed.
      if(archive.current().optJSONObject("pendingRemovals")!=null&&archive.current().getJSONObject("pendingRemovals").length()>0)
        blockers.put("Исчезнувшие облачные объекты сохранены в истории: "+archive.current().getJSONObject("pendingRemovals").length());
      if(missingAttachments>0)blockers.put("Не получены вложения: "+missingAttachments);
      if(cardConflicts>0||catalog.conflicts>0)blockers.put("Есть неразрешённые конфликты");
      if(unsupported>0)blockers.put("Drive не сообщил checksum объектов: "+unsupported);
      if(unknown.size()>0)blockers.put("Неизвестные поля карточек сохранены: "+unknown.size());
      if(extension>0)blockers.put("Расширения/пространства обмена сохранены без преобразования: "+extension);
      if(vault>0)blockers.put("Сейф принят отдельно в зашифрованном виде; его редактор не включён в обычный обмен");
      // Added unconditionally, so the blockers list is never empty.
      blockers.put("Запись в Google принудительно выключена");
      // ensureAudit and read later compare heads and mirrorStamp, and summary reads sources,
      // ordinary, vault, extensions, cards, attachments, missingAttachments and blockers.
      JSONObject out=new JSONObject().put("version",1).put("at",System.currentTimeMillis())
        .put("binding",DriveDelta.binding(credentials)).put("heads",archive.current().optString("heads"))
        .put("mirrorStamp",mirror.deltaStamp()).put("removedSources",archive.current().optJSONObject("pendingRemovals")==null?0:archive.current().getJSONObject("pendingRemovals").length())
        .put("sources",files.length()).put("ordinary",ordinary).put("vault",vault).put("extensions",extension)
        .put("metadataObjects",catalog.objects.size()).put("metadataTombstones",catalog.tombstones)
        .put("unknownMetadataKinds",catalogUnknown).put("cards",cards.length()).put("attachments",snapshots.size())
        .put("missingAttachments",missingAttachments)
        .put("conflicts",cardConflicts+catalog.conflicts).put("unknownFields",new JSONArray(unknown))
        .put("blockers",blockers).put("cloudWriteAllowed",false);
      // Saved before returning, so the next ensureAudit can reuse it.
      save(context,store,credentials,out);
      return out;
    }

    // Every stored version of the attachment must decrypt and match its reference.
    static void verifyAttachment(CloudArchive archive,JSONObject file,JSONObject credentials,Map<String,byte[]>keys,DriveReadOnly.Stop stop)throws Exception{
      // Tries every blob whose name matches this attachment Id under any key id. A failure is
      // recorded and the loop continues, so every version gets tried.
      JSONArray files=archive.files();
      Exception failure=null;
      boolean verified=false;
      for(int i=0;i<files.length();i++){
        JSONObject source=files.getJSONObject(i);
        String name=source.getString("name");
        Matcher m=Pattern.compile("c2s3-b-([a-f0-9]{32})-"+Pattern.quote(file.getString("Id"))+"\\.bin").matcher(name);
        if(!m.matches())continue;
        try{
          String key=m.group(1);byte[]decoded=keys.get(key);
          // Unwraps the key on first use and stores it in the caller's map. audit zeroes the
          // cached keys in its finally block.
          if(decoded==null){decoded=WindowsEnvelope.passwordEnvelope(archive.bytes(archive.named("c2s3-k-"+key+".key"),65536,stop),credentials.getString("password").toCharArray(),false);if(decoded.length!=32)throw new IOException("Неверный ключ вложения");keys.put(key,decoded);}
          // The blob read is capped at 16777244 bytes, and the blob name is passed to decrypt
          // together with the key.
          byte[]plain=WindowsEnvelope.decrypt(archive.bytes(source,16777244,stop),decoded,name);
          // The plaintext length must equal Size, and its hash must match Sha256 ignoring case.
          // The buffer is zeroed in either case.
          try{if(plain.length!=file.getLong("Size")||!WindowsMirror.hash(plain).equalsIgnoreCase(file.getString("Sha256")))throw new IOException("Вложение не соответствует ссылке");}finally{Arrays.fill(plain,(byte)0);}
          verified=true;
        }catch(Exception e){failure=e;}
      }
      // A single failed version makes the whole check fail, even if another version passed; only
      // the last failure is kept as the cause.
      if(failure!=null)throw new IOException("Есть непроверенная версия вложения. Запись остановлена, исходники сохранены.",failure);
      // Reached when no blob name matched the regex.
      if(!verified)throw new IOException("Вложение не подтверждено");
    }

    static File file(Context context,JSONObject credentials)throws Exception{
      // One file per credential binding, so separate accounts keep separate audits.
      return new File(context.getFilesDir(),"sync-integrity-"+DriveDelta.binding(credentials)+".bin");
    }
    static void save(Context context,Store store,JSONObject credentials,JSONObject audit)throws Exception{
      byte[]plain=audit.toString().getBytes(StandardCharsets.UTF_8),encrypted;
      // load decrypts with the same binding label, so the two strings must stay identical.
      try{encrypted=Store.crypt(plain,store.key(),true,"sync-integrity/v1:"+DriveDelta.binding(credentials));}finally{Arrays.fill(plain,(byte)0);}
      AtomicFile atomic=new AtomicFile(file(context,credentials));FileOutputStream out=atomic.startWrite();
      // On error, failWrite discards the partial write and leaves the previous file in place
      // before the exception is rethrown.
      try{out.write(encrypted);atomic.finishWrite(out);}catch(Exception e){atomic.failWrite(out);throw e;}
    }
    static JSONObject load(Context context,Store store,JSONObject credentials)throws Exception{
      // With no file, an empty object is returned, which ensureAudit treats as needing an audit.
      File source=file(context,credentials);if(!source.exists())return new JSONObject();
      byte[]plain=Store.crypt(new AtomicFile(source).readFully(),store.key(),false,"sync-integrity/v1:"+DriveDelta.binding(credentials));
      try{return JsonSafety.object(plain);}finally{Arrays.fill(plain,(byte)0);}
    }
    static JSONObject read(Context context,Store store,JSONObject credentials)throws Exception{
      JSONObject saved=load(context,store,credentials);
      // Without sources there is nothing to compare, so the mirror and archive are not opened.
      if(!saved.has("sources"))return saved;
      try(WindowsMirror mirror=DrivePull.mirror(context,store,credentials)){
        CloudArchive archive=new CloudArchive(context,store,credentials);
        // The stale flag is set only on the returned copy and not saved; ensureAudit runs its own
        // comparison anyway.
        saved.put("stale",!saved.optString("heads").equals(archive.current().optString("heads"))
          ||!saved.optString("mirrorStamp").equals(mirror.deltaStamp()));
      }
      return saved;
    }
}
