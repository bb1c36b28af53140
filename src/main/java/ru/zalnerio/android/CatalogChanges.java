/*
 * Merges versioned catalog packets of folder, tag and other definition objects into one map keyed
 * by object id. Each object keeps per-field cells that carry a value, a revision, a device and a
 * vector clock, and conflicts are collected as blocker messages. prepare builds on that merge to
 * apply one folder or tag action (create, update, rename or delete) to a proposed copy of the
 * catalog, rewriting references in cards and in filter, order and view definitions when a name
 * moves. Each call stamps new cells from one shared counter and returns the before and proposed
 * states, the dependencies touched and any blockers, so a stored proposal can be fed back as
 * existing for the next action. Key lists are sorted, so every pass visits objects and fields in
 * the same order.
 */
package ru.zalnerio.android;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers. State passes between them as JSONObjects and, in prepare, as a
 * one-element long array used as the running catalog clock.
 */
final class CatalogChanges {
    /**
     * Patch fields that accept a string value; any other patch field must be AutoAssign or
     * MatchAllTerms with a Boolean value.
     */
    private static final Set<String> STRINGS = new HashSet<>(Arrays.asList("Color", "Emoji", "Icon", "Description", "Terms", "SourceApplications", "ContentKind", "ListStyle", "Sort"));
    /**
     * Returns the object's keys in sorted order, which makes merging, clock scans and blocker
     * lists independent of JSON key order. The list is a snapshot, so callers may add keys to the
     * object while looping over it.
     */
    static List<String> keys(JSONObject object) { List<String> values = new ArrayList<>(); object.keys().forEachRemaining(values::add); Collections.sort(values); return values; }
    /**
     * Builds an id from the kind, a colon and the upper-case hex hash of the NFC-normalized name,
     * after every code point has gone through CatalogCase.upper. Names that map to the same upper
     * form therefore share one id. merge and prepare recompute it to check that stored ids match
     * their Kind and Name.
     */
    static String id(String kind, String name) throws Exception { String value = Normalizer.normalize(name, Normalizer.Form.NFC); StringBuilder upper = new StringBuilder(); value.codePoints().forEach(code -> upper.appendCodePoint(CatalogCase.upper(code))); return kind + ":" + WindowsMirror.hash(upper.toString().getBytes(StandardCharsets.UTF_8)).toUpperCase(Locale.ROOT); }

    /**
     * Validates and normalizes a user-entered name: it is trimmed, NFC-normalized and may not
     * contain code points unknown to this runtime. Folder names go through WindowsCatalog.path and
     * then allow at most 512 characters, no "." or ".." segment and no segment over 120; kinds
     * other than folder or tag are rejected. Commas and semicolons are refused because csv splits
     * tag lists on them, so a tag containing one could not be matched there.
     */
    static String name(String kind, String raw) throws Exception { String value = Normalizer.normalize(raw.trim(), Normalizer.Form.NFC); if (value.codePoints().anyMatch(code -> !Character.isDefined(code))) throw new IOException("Имя содержит символы более новой версии Unicode, чем поддерживает этот Android"); if (kind.equals("folder")) { value = WindowsCatalog.path(value); if (value.length() > 512) throw new IOException("Путь папки длиннее512 символов"); for (String part : value.split("/")) if (part.equals(".") || part.equals("..") || part.length() > 120) throw new IOException("Недопустимый уровень папки"); } else if (!kind.equals("tag")) throw new IOException("Редактируются только папки и теги"); if (value.isEmpty() || value.length() > 512 || value.matches("(?s).*[\\p{Cntrl},;].*")) throw new IOException("Нужно непустое имя до512 символов без запятых, точек с запятой и управляющих символов"); return value; }
    /**
     * Merges every packet into fresh objects and returns them. Conflicts never throw here but are
     * appended to blockers as text, while a bad version, a mismatched id or a malformed cell
     * throws IOException.
     */
    static JSONObject merge(JSONArray packets, JSONArray blockers) throws Exception {
        // cellsByField keeps every incoming cell per "id/field" key, not just the preferred one,
        // so the dominance check after the loop can see all competing versions.
        JSONObject objects = new JSONObject(); Map<String, List<JSONObject>> cellsByField = new HashMap<>();
        for (int index = 0; index < packets.length(); index++) {
            // Version must be an Integer or Long equal to 1; a Double is rejected even if it
            // equals 1.
            JSONObject packet = packets.getJSONObject(index); Object version = packet.opt("Version"); if ((!(version instanceof Integer) && !(version instanceof Long)) || packet.getLong("Version") != 1) throw new IOException("Неизвестная версия каталога");
            JSONObject incomingObjects = packet.getJSONObject("Objects");
            for (String id : keys(incomingObjects)) {
                JSONObject incoming = incomingObjects.getJSONObject(id); String kind = incoming.getString("Kind"), name = incoming.getString("Name");
                // Only the six known kinds have their id checked against id(kind, name). Objects
                // of other kinds pass through here and are flagged later by prepare.
                if (Arrays.asList("folder", "tag", "filter", "set", "view", "order").contains(kind) && !id.equals(id(kind, name))) throw new IOException("ID каталога не соответствует Windows");
                JSONObject target = objects.optJSONObject(id);
                // The first copy of an object becomes the target with an empty Fields map, so
                // fields are filled only through the preference rule below. A later copy with a
                // different Kind or Name adds a blocker, and its fields are still merged.
                if (target == null) { target = Outbox.copy(incoming); target.put("Fields", new JSONObject()); objects.put(id, target); }
                else if (!target.optString("Kind").equals(incoming.optString("Kind")) || !target.optString("Name").equals(incoming.optString("Name"))) blockers.put("Разные оболочки объекта: " + id);
                // Extension keys are any object keys besides Fields, Kind and Name. The first
                // value is kept, an equal later value is simply rewritten, and a later value whose
                // Outbox.digest differs adds a blocker.
                for (String extension : keys(incoming)) if (!extension.equals("Fields") && !extension.equals("Kind") && !extension.equals("Name")) if (target.has(extension) && !Outbox.digest(target.get(extension)).equals(Outbox.digest(incoming.get(extension)))) blockers.put("Разные расширения объекта: " + id + "/" + extension); else target.put(extension, incoming.get(extension));
                JSONObject incomingFields = incoming.getJSONObject("Fields"), targetFields = target.getJSONObject("Fields");
                // Each cell is validated and recorded for the frontier check. It is copied into
                // the target when no cell is there yet or when WindowsCatalog.prefer chooses it
                // over the current one.
                for (String field : keys(incomingFields)) { JSONObject cell = incomingFields.getJSONObject(field); validateCell(cell); cellsByField.computeIfAbsent(id + "/" + field, ignored -> new ArrayList<>()).add(cell); JSONObject current = targetFields.optJSONObject(field); if (current == null || WindowsCatalog.prefer(cell, current)) targetFields.put(field, Outbox.copy(cell)); }
            }
        }
        // For each field, the frontier is the set of cells that no other cell strictly dominates
        // (dominates one way but not the other). If the frontier holds cells with different
        // digests, such as two edits where neither dominates the other, the field is reported as
        // ambiguous. Identical copies of one cell from two packets have equal digests and raise
        // nothing.
        for (Map.Entry<String, List<JSONObject>> entry : cellsByField.entrySet()) { List<JSONObject> frontier = new ArrayList<>(); for (JSONObject cell : entry.getValue()) { boolean dominated = false; for (JSONObject other : entry.getValue()) if (WindowsCatalog.dominates(other, cell) && !WindowsCatalog.dominates(cell, other)) { dominated = true; break; } if (!dominated) frontier.add(cell); } for (int index = 1; index < frontier.size(); index++) if (!Outbox.digest(frontier.get(0)).equals(Outbox.digest(frontier.get(index)))) { blockers.put("Неоднозначная ячейка каталога: " + entry.getKey()); break; } }
        return objects;
    }
    /**
     * A cell needs an integral Revision from 1 up to the cap used throughout this class, a Device
     * of 32 lowercase hex digits, and a Value key, which may hold JSON null. Its Clock may have at
     * most 256 entries, each a non-negative number within the same cap; Double and Float entries
     * are rejected.
     */
    static void validateCell(JSONObject cell) throws Exception { Object revision = cell.opt("Revision"); if (!(revision instanceof Integer) && !(revision instanceof Long)) throw new IOException("Ревизия ячейки должна быть целым числом"); long revisionValue = cell.getLong("Revision"); if (revisionValue < 1 || revisionValue > 9223372036853775807L || !cell.getString("Device").matches("[a-f0-9]{32}") || !cell.has("Value")) throw new IOException("Повреждена ячейка каталога"); JSONObject clock = cell.getJSONObject("Clock"); if (clock.length() > 256) throw new IOException("Слишком много часов каталога"); for (String key : keys(clock)) { Object value = clock.get(key); if (!(value instanceof Number) || value instanceof Double || value instanceof Float || clock.getLong(key) < 0 || clock.getLong(key) > 9223372036853775807L) throw new IOException("Некорректные часы каталога"); } }
    /**
     * Returns JSONObject.NULL when the field has no cell, so callers can put the result straight
     * into a JSONObject.
     */
    static Object value(JSONObject object, String field) throws Exception { JSONObject cell = object.getJSONObject("Fields").optJSONObject(field); return cell == null ? JSONObject.NULL : cell.get("Value"); }
    static boolean alive(JSONObject object) throws Exception { return Boolean.TRUE.equals(value(object, "@alive")); }
    /**
     * Starts a proposal from the merged packets alone. Merge conflicts go into a discarded array
     * here because prepare has already thrown on them before calling this.
     */
    static JSONObject initial(JSONObject input) throws Exception { return new JSONObject().put("Objects", merge(input.getJSONArray("packets"), new JSONArray())).put("cards", new JSONObject()).put("cardSources", new JSONObject()).put("actions", new JSONArray()); }
    /**
     * Digests the inputs that define a proposal's starting point: baseline, packets, queue stamp
     * and inventory. A missing queueStamp counts as the empty string.
     */
    static String fingerprint(JSONObject input) throws Exception { return Outbox.digest(new JSONObject().put("baseline", input.getJSONObject("baseline")).put("packets", input.getJSONArray("packets")).put("queueStamp", input.optString("queueStamp")).put("inventory", input.getJSONObject("inventory"))); }
    private static boolean same(Object left, Object right) throws Exception { return Outbox.digest(left).equals(Outbox.digest(right)); }
    /**
     * True when child equals parent or lies beneath it, ignoring case. With parent "Work", both
     * "work" and "WORK/Notes" match, but "Workshop" does not, because the separator is required.
     */
    private static boolean under(String parent, String child) { return child.equalsIgnoreCase(parent) || child.regionMatches(true, 0, parent + "/", 0, parent.length() + 1); }
    /**
     * For folders, replaces the matched prefix and keeps the rest as written: renaming "A/B" to
     * "C" turns "a/b/x" into "C/x". For tags, only a whole-name match (ignoring case) is replaced.
     * Any other value comes back unchanged.
     */
    private static String moved(String kind, String value, String oldName, String newName) { if (kind.equals("folder") && under(oldName, value)) return newName + value.substring(oldName.length()); if (kind.equals("tag") && value.equalsIgnoreCase(oldName)) return newName; return value; }
    /**
     * Splits a tag list on commas, semicolons and line breaks, and replaces each entry that equals
     * oldName ignoring case. The list is rebuilt, trimmed and joined with ", " only when something
     * changed: "red; blue,green" with blue renamed to Navy becomes "red, Navy, green". Otherwise
     * the original text is returned untouched.
     */
    private static String csv(String value, String oldName, String newName) { String[] parts = value.split("[,;\\r\\n]"); boolean changed = false; for (int index = 0; index < parts.length; index++) if (parts[index].trim().equalsIgnoreCase(oldName)) { parts[index] = newName; changed = true; } return changed ? String.join(", ", Arrays.stream(parts).map(String::trim).toArray(String[]::new)) : value; }
    /**
     * Rewrites string elements with moved and passes every other element through unchanged,
     * keeping order.
     */
    private static JSONArray array(JSONArray values, String kind, String oldName, String newName) throws Exception { JSONArray result = new JSONArray(); for (int index = 0; index < values.length(); index++) { Object value = values.get(index); if (value instanceof String) value = moved(kind, (String) value, oldName, newName); result.put(value); } return result; }
    /**
     * Returns a copy of the card with references to the renamed folder or tag rewritten. Passing a
     * probe string as newName turns this into a reference test: the result differs from the card
     * only if the card mentions oldName.
     */
    static JSONObject references(JSONObject card, String kind, String oldName, String newName) throws Exception {
        JSONObject result = Outbox.copy(card);
        // Folder renames touch only the Folder field, and only when it is a string.
        if (kind.equals("folder") && result.opt("Folder") instanceof String) result.put("Folder", moved(kind, result.getString("Folder"), oldName, newName));
        // Tag renames cover the Tags list, the TagOrder and ExcludedAutoTags arrays, the Tag of
        // each mark, and the Value of each annotation whose Kind is "tag".
        if (kind.equals("tag")) { if (result.opt("Tags") instanceof String) result.put("Tags", csv(result.getString("Tags"), oldName, newName)); for (String field : new String[] {"TagOrder", "ExcludedAutoTags"}) if (result.optJSONArray(field) != null) result.put(field, array(result.getJSONArray(field), kind, oldName, newName)); JSONArray marks = result.optJSONArray("Marks"); if (marks != null) for (int index = 0; index < marks.length(); index++) { JSONObject mark = marks.optJSONObject(index); if (mark != null && mark.opt("Tag") instanceof String) mark.put("Tag", moved(kind, mark.getString("Tag"), oldName, newName)); } JSONArray annotations = result.optJSONArray("Annotations"); if (annotations != null) for (int index = 0; index < annotations.length(); index++) { JSONObject annotation = annotations.optJSONObject(index); if (annotation != null && annotation.optString("Kind").equals("tag") && annotation.opt("Value") instanceof String) annotation.put("Value", moved(kind, annotation.getString("Value"), oldName, newName)); } }
        return result;
    }
    /**
     * Applies the same rewrite to an object's field values, but only for filter objects. For any
     * other kind the fields come back unchanged, so orders and views are handled separately in
     * prepare.
     */
    private static JSONObject metadataReferences(JSONObject owner, JSONObject fields, String kind, String oldName, String newName) throws Exception { JSONObject result = Outbox.copy(fields); if (!owner.optString("Kind").equals("filter")) return result; if (kind.equals("folder") && result.opt("Folder") instanceof String) result.put("Folder", moved(kind, result.getString("Folder"), oldName, newName)); if (kind.equals("tag")) { if (result.opt("Tags") instanceof String) result.put("Tags", csv(result.getString("Tags"), oldName, newName)); if (result.opt("Tag") instanceof String) result.put("Tag", moved(kind, result.getString("Tag"), oldName, newName)); } return result; }

    /**
     * Finds the highest number in any Revision or clock entry across all cells, whichever device
     * wrote it. prepare starts its counter from this value so that new revisions exceed every
     * existing one.
     */
    private static long maxClock(JSONObject objects, String device) throws Exception { long max = 0; for (String id : keys(objects)) for (String field : keys(objects.getJSONObject(id).getJSONObject("Fields"))) { JSONObject cell = objects.getJSONObject(id).getJSONObject("Fields").getJSONObject(field); max = Math.max(max, cell.getLong("Revision")); for (String key : keys(cell.getJSONObject("Clock"))) max = Math.max(max, cell.getJSONObject("Clock").getLong(key)); } return max; }
    /**
     * Writes a new cell only when the value differs by digest, so repeating an edit consumes no
     * revision. The new revision is the next value of the shared counter; the device's clock entry
     * is set to it, and other devices' entries are kept. It refuses to exceed 256 clock entries,
     * the counter cap, or 128 fields per object.
     */
    private static void cell(JSONObject object, String field, Object value, String device, long[] clock) throws Exception { JSONObject fields = object.getJSONObject("Fields"), existing = fields.optJSONObject(field); if (existing == null || !same(existing.get("Value"), value)) { JSONObject cell = existing == null ? new JSONObject() : Outbox.copy(existing), vector = existing == null ? new JSONObject() : Outbox.copy(existing.getJSONObject("Clock")); if (clock[0] >= 9223372036853775806L || (!vector.has(device) && vector.length() >= 256)) throw new IOException("Невозможно увеличить часы каталога"); long revision = ++clock[0]; cell.put("Value", value).put("Revision", revision).put("Device", device).put("Clock", vector.put(device, revision)); fields.put(field, cell); if (fields.length() > 128) throw new IOException("Слишком много свойств каталога"); } }
    private static JSONObject create(JSONObject objects, String kind, String name, String device, long[] clock) throws Exception { String id = id(kind, name); if (objects.has(id)) throw new IOException("Имя уже существует или было удалено. Восстановление требует отдельной сверки"); JSONObject object = new JSONObject().put("Kind", kind).put("Name", name).put("Fields", new JSONObject()); cell(object, kind.equals("folder") ? "Path" : "Name", name, device, clock); cell(object, "@alive", true, device, clock); objects.put(id, object); return object; }

    /**
     * Applies one action to the proposal built so far and returns the whole new proposal. existing
     * is the previous return value or null; source carries baseline, packets, cards, inventory and
     * clocks; action carries kind, mode, objectId, name and patch.
     */
    static JSONObject prepare(JSONObject existing, JSONObject source, JSONObject action, String device) throws Exception {
        // The device id must have the same 32-hex-digit form checked on cells, since it is written
        // into every new cell.
        if (!device.matches("[a-f0-9]{32}")) throw new IOException("Неверная идентичность устройства");
        // The baseline must not be stale, must have a 64-hex binding, and must have non-empty
        // heads and mirrorStamp.
        JSONObject baseline = source.getJSONObject("baseline"); if (baseline.optBoolean("stale") || !baseline.optString("binding").matches("[a-f0-9]{64}") || baseline.optString("heads").isEmpty() || baseline.optString("mirrorStamp").isEmpty()) throw new IOException("Нет проверенной базовой копии");
        // A follow-up action must share the stored baseline and queue stamp, because the stored
        // cards were derived from that queue state.
        if (existing != null) { SyncBaseline.requireSame(existing.getJSONObject("baseline"), baseline); if (!existing.optString("queueStamp").equals(source.optString("queueStamp"))) throw new IOException("Карточки очереди изменились. Сохранённое предложение требует отдельной сверки зависимостей"); }
        // Unlike blockers found later, merge conflicts in the source stop the action at once,
        // because edits would otherwise be stamped on top of ambiguous cells.
        JSONArray blockers = new JSONArray(); JSONObject merged = merge(source.getJSONArray("packets"), blockers); if (blockers.length() > 0) throw new IOException("В каталоге есть неоднозначные ячейки. Сначала разрешите их в Windows; исходные варианты сохранены");
        // before is the starting point for this action. proposed is a separate copy, so before can
        // be compared against it and returned unchanged.
        JSONObject before = existing == null ? initial(source) : Outbox.copy(existing.getJSONObject("proposed")), proposed = Outbox.copy(before);
        // Only folder and tag actions are accepted. objectId is not used by create, which
        // recomputes the id from the name.
        JSONObject objects = proposed.getJSONObject("Objects"); String type = action.getString("kind"), mode = action.getString("mode"), id = action.optString("objectId"); if (!type.equals("folder") && !type.equals("tag")) throw new IOException("Неизвестный вид предложения");
        // The counter starts at the highest of the proposal's own clocks, the source's localClock
        // and the previous proposal's catalogClock; a missing localClock reads as 0.
        long[] clock = { Math.max(maxClock(objects, device), Math.max(source.optLong("localClock"), existing == null ? 0 : existing.optLong("catalogClock"))) };
        // Create sets only newName, update and delete set only oldName, and rename sets both; the
        // parent-folder walk and the title rely on this. Rename moves every live object of the
        // same kind that moved maps to a new name, killing old ids and adding new ones, and then
        // rewrites filters, orders and view names that mention it.
        JSONObject object; String oldName = "", newName = "";
        // Create derives the id from the validated name. The other modes require a live object of
        // the requested kind whose stored id still matches its name, and take oldName from it.
        if (mode.equals("create")) { newName = name(type, action.getString("name")); object = create(objects, type, newName, device, clock); id = id(type, newName); } else { object = objects.getJSONObject(id); if (!object.getString("Kind").equals(type) || !alive(object)) throw new IOException("Объект не существует или удалён"); oldName = object.getString("Name"); if (!id.equals(id(type, oldName))) throw new IOException("ID объекта не соответствует Windows"); }
        // Patches apply only in create and update, and each field is written as its own cell. A
        // color must be #RRGGBB or #RRGGBBAA, so "#1a2B3c" passes and "1a2b3c" does not.
        if (mode.equals("create") || mode.equals("update")) { JSONObject patch = action.optJSONObject("patch"); if (patch != null) for (String field : keys(patch)) { Object value = patch.get(field); if (STRINGS.contains(field) && value instanceof String) { String text = (String) value; if (text.length() > 16384) throw new IOException("Свойство слишком велико"); if (field.equals("Color") && !text.matches("#[a-fA-F0-9]{6}([a-fA-F0-9]{2})?")) throw new IOException("Цвет: #RRGGBB"); } else if (!Arrays.asList("AutoAssign", "MatchAllTerms").contains(field) || !(value instanceof Boolean)) throw new IOException("Это свойство нельзя менять данным редактором: " + field); cell(object, field, value, device, clock); } }
        else if (mode.equals("rename")) { newName = name(type, action.getString("name")); if (type.equals("folder") && under(oldName, newName) && !oldName.equalsIgnoreCase(newName)) throw new IOException("Папку нельзя переместить внутрь самой себя"); JSONObject rebuilt = new JSONObject(); for (String key : keys(objects)) { JSONObject item = objects.getJSONObject(key); if (!alive(item) || !item.getString("Kind").equals(type)) continue; String oldItem = item.getString("Name"), newItem = moved(type, oldItem, oldName, newName); if (oldItem.equals(newItem)) continue; String newId = id(type, newItem); if (objects.has(newId) && !newId.equals(key)) throw new IOException("Переименование пересекается с существующим или удалённым объектом"); JSONObject renamed = Outbox.copy(item); renamed.put("Name", newItem); cell(renamed, type.equals("folder") ? "Path" : "Name", newItem, device, clock); if (!newId.equals(key)) cell(item, "@alive", false, device, clock); rebuilt.put(newId, renamed); } for (String key : keys(rebuilt)) objects.put(key, rebuilt.get(key)); for (String key : keys(objects)) { JSONObject item = objects.getJSONObject(key); if (!alive(item)) continue; String objectKind = item.optString("Kind"); JSONObject current = new JSONObject(); JSONObject fields = item.getJSONObject("Fields"); for (String field : keys(fields)) current.put(field, fields.getJSONObject(field).get("Value")); JSONObject targetFields = metadataReferences(item, current, type, oldName, newName); if (objectKind.equals("order") && current.optJSONArray("Items") != null) { String orderName = item.optString("Name"); if (orderName.equals(type.equals("folder") ? "folders" : "tags") || type.equals("folder") && orderName.startsWith("folders:")) targetFields.put("Items", array(current.getJSONArray("Items"), type, oldName, newName)); else if (current.getJSONArray("Items").toString().contains(oldName)) blockers.put("Проверить порядок " + key); } String prefix = objectKind.equals("view") ? type + ":" : objectKind.equals("order") && type.equals("folder") ? "folders:" : ""; if (!prefix.isEmpty() && item.optString("Name").startsWith(prefix)) { String value = item.getString("Name"), suffix = value.substring(prefix.length()), replacement = prefix + moved(type, suffix, oldName, newName); if (!value.equals(replacement)) { String replacementId = id(objectKind, replacement); if (objects.has(replacementId) && !replacementId.equals(key)) throw new IOException("Уже есть представление нового имени"); JSONObject renamed = Outbox.copy(item); renamed.put("Name", replacement); if (!replacementId.equals(key)) cell(item, "@alive", false, device, clock); objects.put(replacementId, renamed); item = renamed; } } for (String field : keys(targetFields)) if (!same(current.opt(field), targetFields.get(field))) cell(item, field, targetFields.get(field), device, clock); } }
        else if (mode.equals("delete")) cell(object, "@alive", false, device, clock);
        else throw new IOException("Неизвестное действие каталога");
        // After a folder create or rename, walks up the new path and creates each missing
        // ancestor; for "a/b/c" it checks "a/b" and then "a". A deleted ancestor stops the action
        // instead of being recreated, since create refuses existing ids.
        if (type.equals("folder") && !newName.isEmpty()) { String value = newName; while (value.contains("/")) { value = value.substring(0, value.lastIndexOf('/')); String parent = id("folder", value); if (!objects.has(parent)) create(objects, "folder", value, device, clock); else if (!alive(objects.getJSONObject(parent))) throw new IOException("Родительская папка удалена; требуется восстановление"); } }
        // dependencies collects every card, attachment and definition the proposal relies on.
        JSONObject cardSources = proposed.getJSONObject("cardSources"), cards = proposed.getJSONObject("cards"), sourceCards = source.getJSONObject("cards"); JSONArray dependencies = new JSONArray();
        // Each source card is taken in its latest proposed form. On rename its references are
        // rewritten; on delete, a probe rename tests whether the card still names the deleted
        // object, which raises a blocker rather than an edit. A changed card may not be
        // conflicted, stale, purged, local-only or carry vault fields. Its new clock is the
        // per-device maximum of its own clock and the source logical clock, plus one for this
        // device: own 4 and source 6 give 7.
        for (String cardId : keys(sourceCards)) { JSONObject entry = sourceCards.getJSONObject(cardId), card = entry.getJSONObject("value"), current = cards.optJSONObject(cardId) == null ? card : cards.getJSONObject(cardId), updated = mode.equals("rename") ? references(current, type, oldName, newName) : current; boolean changed = !same(updated, current), deleteReferenced = mode.equals("delete") && !same(references(current, type, oldName, "__reference_probe__"), current); if (changed || deleteReferenced || cards.has(cardId)) { if (!cardSources.has(cardId)) cardSources.put(cardId, Outbox.copy(entry)); dependencies.put(new JSONObject().put("type", "card").put("id", cardId).put("sourceDigest", entry.optString("digest")).put("queueOp", entry.optString("queueOp")).put("changed", changed || cards.has(cardId))); } if (deleteReferenced) blockers.put("Удаление определения оставляет ссылку карточки: " + cardId); if (changed) { boolean protectedCard = entry.optBoolean("conflict") || entry.optBoolean("staleOp") || current.optBoolean("Purged") || current.optBoolean("LocalOnly") || current.opt("VaultFields") != null && current.opt("VaultFields") != JSONObject.NULL && (!(current.opt("VaultFields") instanceof JSONObject) || ((JSONObject) current.opt("VaultFields")).length() != 0); if (protectedCard) throw new IOException("Связанная карточка требует отдельного решения: " + cardId); JSONObject vector = Outbox.copy(CardVersions.clock(current)), sourceVector = entry.optJSONObject("logicalClock"); if (sourceVector != null) for (String key : keys(sourceVector)) vector.put(key, Math.max(vector.optLong(key), sourceVector.getLong(key))); long local = vector.optLong(device); if (local >= 9223372036853775806L || vector.length() > 256 || vector.length() == 256 && !vector.has(device)) throw new IOException("Невозможно увеличить часы карточки"); updated.put("Clock", vector.put(device, local + 1)).put("Revision", Store.uuid()).put("Updated", Instant.now().toString()); SyncIntegrity.validateCard(updated); cards.put(cardId, updated); }
        }
        // Every card carried in the proposal must still be present in the source cards; one that
        // has vanished needs reconciliation.
        for (String cardId : keys(cards)) if (!sourceCards.has(cardId)) throw new IOException("Связанная карточка исчезла. Требуется сверка: " + cardId);
        // Each file reference of a proposed card becomes an attachment dependency.
        for (String cardId : keys(cards)) { JSONArray files = cards.getJSONObject(cardId).optJSONArray("Files"); if (files != null) for (int index = 0; index < files.length(); index++) dependencies.put(new JSONObject().put("type", "attachment").put("cardId", cardId).put("reference", files.get(index))); }
        // Any object that differs from the merged source becomes a metadata dependency carrying
        // its alive state. On delete, a live object that still refers to the deleted name through
        // filter fields, a subfolder path or the text of its Items list raises a blocker.
        for (String key : keys(objects)) { JSONObject item = objects.getJSONObject(key); if (!same(merged.opt(key), item)) dependencies.put(new JSONObject().put("type", "metadata").put("id", key).put("alive", alive(item))); if (mode.equals("delete") && alive(item) && !key.equals(id)) { JSONObject fields = new JSONObject(); JSONObject itemFields = item.getJSONObject("Fields"); for (String field : keys(itemFields)) fields.put(field, value(item, field)); if (!same(fields, metadataReferences(item, fields, type, oldName, "__reference_probe__")) || type.equals("folder") && item.optString("Kind").equals("folder") && under(oldName, item.optString("Name")) || fields.optJSONArray("Items") != null && fields.getJSONArray("Items").toString().contains(oldName)) blockers.put("Удалённое определение используется каталогом: " + key); } }
        // Any card or live definition still pointing at a dead folder or tag blocks the proposal.
        for (String key : keys(objects)) { JSONObject item = objects.getJSONObject(key); if (alive(item) || !Arrays.asList("folder", "tag").contains(item.optString("Kind"))) continue; String deadKind = item.getString("Kind"), deadName = item.getString("Name"); for (String cardId : keys(sourceCards)) { JSONObject card = cards.optJSONObject(cardId); if (card == null) card = sourceCards.getJSONObject(cardId).getJSONObject("value"); if (!same(card, references(card, deadKind, deadName, "__reference_probe__"))) blockers.put("Осталась ссылка на удалённое определение: " + cardId + " → " + key); } for (String otherKey : keys(objects)) { JSONObject other = objects.getJSONObject(otherKey); if (!alive(other)) continue; JSONObject fields = new JSONObject(); for (String field : keys(other.getJSONObject("Fields"))) fields.put(field, value(other, field)); if (!same(fields, metadataReferences(other, fields, deadKind, deadName, "__reference_probe__")) || deadKind.equals("folder") && other.optString("Kind").equals("folder") && under(deadName, other.optString("Name"))) blockers.put("Осталась связь определения: " + otherKey + " → " + key); } }
        // Objects of unknown kinds are kept as merged, but they always block the proposal.
        for (String key : keys(objects)) { JSONObject item = objects.getJSONObject(key); if (!Arrays.asList("folder", "tag", "filter", "set", "view", "order").contains(item.optString("Kind"))) blockers.put("Неизвестный вид каталога сохранён: " + key); }
        // An object with keys beyond Kind, Name and Fields, or a cell with keys beyond Value,
        // Revision, Device and Clock, carries extension data along unchanged, and that blocks the
        // proposal.
        boolean sourceExtensions = false; for (String key : keys(objects)) { JSONObject item = objects.getJSONObject(key); if (item.length() > 3) sourceExtensions = true; for (String field : keys(item.getJSONObject("Fields"))) if (item.getJSONObject("Fields").getJSONObject(field).length() > 4) sourceExtensions = true; } if (sourceExtensions) blockers.put("Расширения каталога сохранены без преобразования. Перед отправкой нужна проверка совместимости Windows");
        // The action is recorded only if it changed objects or cards, so a no-op action leaves the
        // list as it was. A proposal holds at most 1000 actions.
        if (!same(before.getJSONObject("Objects"), objects) || !same(before.getJSONObject("cards"), cards)) proposed.getJSONArray("actions").put(Outbox.copy(action)); if (proposed.getJSONArray("actions").length() > 1000) throw new IOException("Более1000 действий в одном пакете");
        // original keeps the unmodified source inputs together with the first source entry of each
        // affected card.
        JSONObject original = new JSONObject().put("packets", source.getJSONArray("packets")).put("cardSources", Outbox.copy(cardSources)).put("inventory", source.getJSONObject("inventory"));
        // catalogClock is saved so the next action's counter starts after this one. The title
        // shows the kind and the new name, or the old name when there is no new one, as on update
        // or delete.
        return new JSONObject().put("catalogClock", clock[0]).put("before", before).put("proposed", proposed).put("original", original).put("dependencies", dependencies).put("blockers", blockers).put("baseline", Outbox.copy(baseline)).put("queueStamp", source.optString("queueStamp")).put("fingerprint", fingerprint(source)).put("action", Outbox.copy(action)).put("title", (type.equals("folder") ? "Папки" : "Теги") + " · " + (newName.isEmpty() ? oldName : newName));
    }
}
