/*
 * Decides whether a JSON item passes a saved JSON filter. matches is the entry point: it first
 * asks unsupported for a rejection message and refuses every item while that message is non-empty.
 * It then applies each condition in sequence, returns false at the first failure, and checks the
 * Created and Updated date windows last. The helpers split term lists, compare text
 * case-insensitively, normalise source application names and derive a task status.
 */
package ru.zalnerio.android;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class WindowsFilter{
    /**
     * Keys a filter may carry. unsupported reports any other key unless it begins with an
     * underscore, so "_"-prefixed keys pass through unchecked.
     */
    static final Set<String>KNOWN=new HashSet<>(Arrays.asList("Id","Name","Description","Query","Tag","Tags","MatchAllTags","Folder","IncludeSubfolders","Format","Formats","Terms","MatchAllTerms","SourceApplications","FavoriteOnly","WithFiles","WithImages","ClipboardOnly","PossiblePasswords","TaskFilter","SyncScope","CreatedPreset","CreatedAfter","CreatedBefore","UpdatedPreset","UpdatedAfter","UpdatedBefore","Color","ListStyle","Sort","PinFavorites","@alive"));
        /**
         * Returns the first reason the filter cannot be evaluated, or an empty string when it can.
         * A missing TaskFilter or SyncScope counts as "all", and a missing preset counts as "",
         * which passes.
         */
        static String unsupported(JSONObject f){if(f.optBoolean("PossiblePasswords"))return "Распознавание возможных паролей ещё не перенесено";if(!Arrays.asList("all","task","none","new","active","paused","done","cancelled","overdue").contains(f.optString("TaskFilter","all")))return "Неизвестное условие задач: "+f.optString("TaskFilter");if(!Arrays.asList("all","local","allowed","").contains(f.optString("SyncScope","all")))return "Состояние очереди Windows недоступно на Android";for(String key:new String[]{"CreatedPreset","UpdatedPreset"})if(!Arrays.asList("","today","yesterday","7","30","90").contains(f.optString(key)))return "Неизвестный период: "+f.optString(key);for(Iterator<String>keys=f.keys();keys.hasNext();){String key=keys.next();if(!key.startsWith("_")&&!KNOWN.contains(key))return "Неизвестное условие: "+key;}return"";}
    /**
     * Turns a comma-separated list into trimmed, non-empty entries: " a, ,b" gives [a, b], and an
     * empty string gives no entries.
     */
    static String[]terms(String value){return Arrays.stream(value.split(",")).map(String::trim).filter(v->!v.isEmpty()).toArray(String[]::new);}
    /**
     * Lowercasing with Locale.ROOT keeps the match independent of the device language; an empty
     * part always matches.
     */
    static boolean contains(String value,String part){return value.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));}
    /**
     * With no terms every text passes. In all mode one missing term fails; otherwise the first hit
     * succeeds, and reaching the end returns false. Example: terms "cat,dog" in any mode against
     * text "Hot Dog" returns true.
     */
    static boolean textTerms(String text,String filter,boolean all){String[]parts=terms(filter);if(parts.length==0)return true;for(String part:parts){boolean ok=contains(text,part);if(all&&!ok)return false;if(!all&&ok)return true;}return all;}
    /**
     * Reduces a path to its file name and strips a case-insensitive ".exe" suffix:
     * "C:\Apps\Notepad.EXE" becomes "Notepad", so full paths and bare names compare equal.
     */
    static String process(String source){String clean=source.trim().replace('\\','/');String name=clean.split("/")[clean.split("/").length-1];return name.toLowerCase(Locale.ROOT).endsWith(".exe")?name.substring(0,name.length()-4):name;}
    /**
     * A preset overrides explicit bounds; "7" spans today minus 6 through today inclusive. After
     * and Before use only their first ten characters as an ISO date, and the text "null" counts as
     * absent. With no bounds the item's timestamp is not read. The item's instant is converted to
     * a date in the device's zone, and any parse error or missing field yields false.
     */
    private static boolean range(JSONObject item,JSONObject f,String name){try{String preset=f.optString(name+"Preset");LocalDate today=LocalDate.now(),from=null,to=null;if(preset.equals("today"))from=to=today;else if(preset.equals("yesterday"))from=to=today.minusDays(1);else if(Arrays.asList("7","30","90").contains(preset)){from=today.minusDays(Integer.parseInt(preset)-1);to=today;}else{String after=f.optString(name+"After"),before=f.optString(name+"Before");if(!after.isEmpty()&&!after.equals("null"))from=LocalDate.parse(after.substring(0,10));if(!before.isEmpty()&&!before.equals("null"))to=LocalDate.parse(before.substring(0,10));}if(from==null&&to==null)return true;LocalDate date=Instant.parse(item.getString(name)).atZone(ZoneId.systemDefault()).toLocalDate();return(from==null||!date.isBefore(from))&&(to==null||!date.isAfter(to));}catch(Exception e){return false;}}
    /**
     * No Task gives "none", and a missing Status gives "new". Done and cancelled come first. Next,
     * a Due at or before now gives "overdue", even for paused tasks. After that, a paused task
     * whose PausedUntil has passed reads as "active". Unparsable dates are ignored.
     */
    static String taskStatus(JSONObject c){JSONObject t=c.optJSONObject("Task");if(t==null)return "none";String s=t.optString("Status","new");if(s.equals("done")||s.equals("cancelled"))return s;try{if(!t.isNull("Due")&&Instant.parse(t.getString("Due")).compareTo(Instant.now())<=0)return "overdue";}catch(Exception e){}try{if(s.equals("paused")&&!t.isNull("PausedUntil")&&Instant.parse(t.getString("PausedUntil")).compareTo(Instant.now())<=0)return "active";}catch(Exception e){}return s;}
    /**
     * Deleted or Purged items never match, and TaskFilter "task" keeps any item with a Task
     * object. Query words are split on spaces, and each must occur in the joined title, text,
     * tags, folder, description and abbreviation. A folder matches exactly ignoring case, or as a
     * "folder/" prefix when IncludeSubfolders is set, so "Work" reaches "work/notes" only then.
     * Source filters require the six-character "Буфер:" prefix and compare the rest through
     * process. SyncScope "local" keeps only LocalOnly items, and "allowed" keeps only the others.
     */
    static boolean matches(JSONObject c,JSONObject f){if(!unsupported(f).isEmpty()||c.optBoolean("Deleted")||c.optBoolean("Purged"))return false;String task=f.optString("TaskFilter","all");if(!task.equals("all")&&(task.equals("task")?c.optJSONObject("Task")==null:!taskStatus(c).equals(task)))return false;Set<String>tags=LibraryNavigation.tags(c);String hay=c.optString("Title")+"\n"+c.optString("Text")+"\n"+String.join(",",tags)+"\n"+c.optString("Folder")+"\n"+c.optString("Description")+"\n"+c.optString("Abbreviation");for(String word:f.optString("Query").trim().split(" +"))if(!word.isEmpty()&&!contains(hay,word))return false;if(!f.optString("Tag").isEmpty()&&!tags.contains(f.optString("Tag")))return false;String[]needed=Arrays.stream(f.optString("Tags").split("[,;\\n]")).map(String::trim).filter(v->!v.isEmpty()).toArray(String[]::new);if(needed.length>0){boolean all=f.optBoolean("MatchAllTags"),any=false;for(String tag:needed){boolean ok=tags.contains(tag);if(all&&!ok)return false;any|=ok;}if(!all&&!any)return false;}String folder=WindowsCatalog.path(f.optString("Folder")),itemFolder=LibraryNavigation.folder(c);if(!folder.isEmpty()&&!itemFolder.equalsIgnoreCase(folder)&&(!f.optBoolean("IncludeSubfolders")||!itemFolder.toLowerCase(Locale.ROOT).startsWith(folder.toLowerCase(Locale.ROOT)+"/")))return false;String format=c.optString("TextFormat","plain");if(!f.optString("Format").isEmpty()&&!format.equals(f.optString("Format")))return false;JSONArray formats=f.optJSONArray("Formats");if(formats!=null&&formats.length()>0){boolean ok=false;for(int i=0;i<formats.length();i++)ok|=format.equals(formats.optString(i));if(!ok)return false;}if(!textTerms(c.optString("Text"),f.optString("Terms"),f.optBoolean("MatchAllTerms")))return false;String sourceFilter=f.optString("SourceApplications"),source=c.optString("Source");if(terms(sourceFilter).length>0){if(!source.startsWith("Буфер:"))return false;boolean ok=false;for(String value:terms(sourceFilter))ok|=process(source.substring(6)).equalsIgnoreCase(process(value));if(!ok)return false;}if(f.optBoolean("FavoriteOnly")&&!c.optBoolean("Favorite"))return false;JSONArray files=c.optJSONArray("Files");if(f.optBoolean("WithFiles")&&(files==null||files.length()==0))return false;if(f.optBoolean("WithImages")){boolean ok=false;if(files!=null)for(int i=0;i<files.length();i++){JSONObject file=files.optJSONObject(i);ok|=file!=null&&file.optString("Mime").toLowerCase(Locale.ROOT).startsWith("image/");}if(!ok)return false;}if(f.optBoolean("ClipboardOnly")&&!source.startsWith("Буфер:"))return false;String scope=f.optString("SyncScope","all");if(scope.equals("local")&&!c.optBoolean("LocalOnly")||scope.equals("allowed")&&c.optBoolean("LocalOnly"))return false;return range(c,f,"Created")&&range(c,f,"Updated");}
}
