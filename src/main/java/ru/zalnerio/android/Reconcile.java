/*
 * Builds a field-by-field reconciliation plan for one card from three sides: the recorded
 * original, the locally proposed edit and every remote copy in a snapshot, then turns the user's
 * per-row choices into a merged card. plan checks binding and integrity, records blocking reasons,
 * and fills rows through walk and row; each row holds every slot's value and a default choice.
 * Selections are keyed by row path, so unresolved and resolved must see the same plan that
 * produced the rows. resolved starts from the proposed card and writes each chosen slot back
 * through set or a group bundle.
 */
package ru.zalnerio.android;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class Reconcile {
  /**
   * Top-level keys that walk skips, so they never produce rows and are never overwritten from a
   * selection.
   */
  static final Set<String> MANAGED = new HashSet<>(Arrays.asList("Id", "Revision", "Clock", "Updated"));
  /**
   * Compared and chosen as one bundle, and only when some slot has a TextFormat outside the four
   * handled formats; otherwise each key is diffed separately.
   */
  static final String[] CONTENT = {"TextFormat", "Text", "RichHtml", "RichRtf", "CodeLanguage"};
  /**
   * Grouped into one row as soon as any slot carries TagOrder, so tags and their order are always
   * taken from the same version.
   */
  static final String[] TAGS = {"Tags", "TagOrder"};
  static String fingerprint(JSONObject c) throws Exception { return Outbox.digest(c); }
  /**
   * Covers the remote list plus the logical clock, with an empty object standing in when the clock
   * is absent; plan compares it with reviewedDigest to see whether the remote side changed since
   * the last review.
   */
  static String remoteDigest(JSONObject state) throws Exception {
    return Outbox.digest(new JSONObject()
      .put("remotes", state.getJSONArray("remotes"))
      .put("logicalClock", state.optJSONObject("logicalClock") == null ? new JSONObject() : state.getJSONObject("logicalClock")));
  }
  /**
   * Wraps presence explicitly so a missing key and a key holding JSON null compare as different
   * values in row.
   */
  static JSONObject slot(JSONObject c, String k) throws Exception {
    return c.has(k) ? new JSONObject().put("present", true).put("value", c.get(k)) : new JSONObject().put("present", false);
  }
  static boolean same(Object a, Object b) throws Exception {
    return CardVersions.canonical(a).equals(CardVersions.canonical(b)); }
  /**
   * Keys absent from the card are left out of the bundle, which resolved later reads as an
   * instruction to remove that property.
   */
  static JSONObject bundle(JSONObject c, String[] keys) throws Exception {
    JSONObject out = new JSONObject();
    for (String k : keys) if (c.has(k)) out.put(k, c.get(k));
    return out;
  }
  // JSON-pointer style escaping of a property name inside a row path
  static String escape(String v) { return v.replace("~", "~0").replace("/", "~1"); }
  /**
   * Throws for a different binding; every other problem is only appended to blocked, so a blocked
   * plan is still returned for display but resolved refuses to apply it.
   */
  static JSONObject plan(JSONObject entry, JSONObject snapshot) throws Exception {
    if (!entry.getString("binding").equals(snapshot.getString("binding")))
      throw new IOException("Другая библиотека");
    JSONObject base = entry.getJSONObject("original"), local = entry.getJSONObject("proposed");
    JSONArray remotes = snapshot.getJSONArray("remotes");
    // Copied through its text form so appended reasons never change the snapshot's own array,
    // which is also stored inside the returned plan.
    JSONArray blocked = new JSONArray(snapshot.getJSONArray("blocked").toString());
    if (entry.getBoolean("local") && remotes.length() > 0)
      blocked.put("ID новой локальной записи уже существует в Windows. Автоматическое объединение запрещено");
    if (!entry.getBoolean("local") && remotes.length() == 0)
      blocked.put("Текущая Windows-запись не найдена. Исчезновение не считается разрешением восстановить её");
    // Maps "Id:Revision" to a digest of the remote without Clock; two remotes claiming the same
    // revision with different content block the plan.
    Map<String, String> revisions = new HashMap<>();
    for (int i = 0; i < remotes.length(); i++) {
      JSONObject r = remotes.getJSONObject(i);
      SyncIntegrity.validateCard(r);
      if (r.optBoolean("Purged")) blocked.put("Windows окончательно удалила запись. Восстановление старого ID запрещено");
      JSONObject comparable = Outbox.copy(r); comparable.remove("Clock");
      String previous = revisions.putIfAbsent(r.getString("Id") + ":" + r.getString("Revision"), Outbox.digest(comparable));
      if (previous != null && !previous.equals(Outbox.digest(comparable)))
        blocked.put("Одна ревизия имеет разные данные; требуется восстановление целостности Windows");
      // Blocks when VaultFields is any non-null value other than an object, or a non-empty object;
      // a missing key, JSON null or an empty object passes.
      Object vault = r.opt("VaultFields");
      if (vault != null && vault != JSONObject.NULL && !(vault instanceof JSONObject) || vault instanceof JSONObject && ((JSONObject) vault).length() != 0)
        blocked.put("Для записи сейфа требуется отдельный KDBX-адаптер");
    }
    String digest = remoteDigest(snapshot);
    // When true, row defaults every difference to the local slot instead of computing a conflict.
    boolean reviewed = digest.equals(entry.optString("reviewedDigest"));
    JSONObject slots = new JSONObject().put("base", base).put("local", local);
    for (int i = 0; i < remotes.length(); i++) slots.put("r" + i, remotes.getJSONObject(i));
    // With no remotes the single remote column repeats the original, so rows still show the usual
    // slots and a remote choice equals keeping the original.
    if (remotes.length() == 0) slots.put("r0", base);
    JSONArray rows = new JSONArray();
    Set<String> modelled = new HashSet<>(MANAGED);
    boolean hasUnknownContent = false;
    // Any slot whose TextFormat is missing counts as plain; one unknown format is enough to switch
    // content to grouped comparison.
    for (Iterator<String> it = slots.keys(); it.hasNext(); ) {
      String format = slots.getJSONObject(it.next()).optString("TextFormat", "plain");
      hasUnknownContent = hasUnknownContent || !Arrays.asList("plain", "links", "markdown", "code").contains(format);
    }
    if (hasUnknownContent) {
      JSONObject rich = new JSONObject();
      for (Iterator<String> it = slots.keys(); it.hasNext(); ) {
        String slotName = it.next();
        rich.put(slotName, new JSONObject().put("present", true).put("value", bundle(slots.getJSONObject(slotName), CONTENT)));
      }
      row("g:content", "Текст и формат", rich, rows, reviewed, false, true);
      // Added to the skip set so walk does not also emit per-key rows for properties already
      // covered by the group row.
      modelled.addAll(Arrays.asList(CONTENT));
    }
    boolean hasOrder = false;
    for (Iterator<String> it = slots.keys(); it.hasNext(); ) hasOrder = hasOrder || slots.getJSONObject(it.next()).has("TagOrder");
    if (hasOrder) {
      JSONObject order = new JSONObject();
      for (Iterator<String> it = slots.keys(); it.hasNext(); ) {
        String slotName = it.next();
        order.put(slotName, new JSONObject().put("present", true).put("value", bundle(slots.getJSONObject(slotName), TAGS)));
      }
      row("g:tags", "Теги и их порядок", order, rows, reviewed, false, true);
      modelled.addAll(Arrays.asList(TAGS));
    }
    // Walks from the empty path, so top-level rows get paths like "/Title".
    walk("", slots, rows, reviewed, modelled, 0);
    // Without a matching non-empty sourceDigest, Clock takes part in the comparison; with one, a
    // remote differing from the original only in Clock still counts as unchanged.
    boolean sameSource = remotes.length() == 1 && same(base, remotes.getJSONObject(0));
    if (remotes.length() == 1 && !entry.optString("sourceDigest").isEmpty() && entry.optString("sourceDigest").equals(snapshot.optString("sourceDigest"))) {
      JSONObject a = Outbox.copy(base), b = Outbox.copy(remotes.getJSONObject(0));
      a.remove("Clock"); b.remove("Clock"); sameSource = same(a, b);
    }
    return new JSONObject().put("version", 1).put("operation", entry.getString("id"))
      .put("binding", entry.getString("binding")).put("fingerprint", fingerprint(snapshot))
      .put("remoteDigest", digest).put("snapshot", snapshot).put("rows", rows)
      .put("blocked", blocked).put("alreadyReviewed", reviewed)
      .put("remoteUnchanged", sameSource).put("cloudWriteAllowed", false);
  }

  /**
   * Recurses into objects at most 64 levels; each level gathers the union of keys across all slots
   * and produces either a deeper walk or a row per key.
   */
  private static void walk(String path, JSONObject slots, JSONArray rows, boolean reviewed, Set<String> skip, int depth) throws Exception {
    if (depth > 64) throw new IOException("Слишком глубокие свойства для сверки");
    // Sorted so rows, and hence the order a user sees them, come out in the same order for the
    // same input.
    TreeSet<String> names = new TreeSet<>();
    for (Iterator<String> slotIterator = slots.keys(); slotIterator.hasNext(); ) {
      for (Iterator<String> keys = slots.getJSONObject(slotIterator.next()).keys(); keys.hasNext(); ) names.add(keys.next());
    }
    for (String name : names) {
      if (path.isEmpty() && skip.contains(name)) continue;
      String child = path + "/" + escape(name);
      JSONObject sparse = new JSONObject();
      boolean allObjects = true, presentEverywhere = true, presentExceptBase = true, changedType = false;
      Set<String> keys = new HashSet<>();
      for (Iterator<String> slotIterator = slots.keys(); slotIterator.hasNext(); ) {
        String slotName = slotIterator.next();
        JSONObject s = slot(slots.getJSONObject(slotName), name); sparse.put(slotName, s);
        // Only the base slot may lack a key for descent to remain possible; absence anywhere else
        // forces a leaf row so the removal can be chosen.
        if (!s.getBoolean("present")) { presentEverywhere = false; if (!slotName.equals("base")) presentExceptBase = false; }
        else if (!(s.opt("value") instanceof JSONObject)) allObjects = false;
        else for (Iterator<String> keyIterator = ((JSONObject) s.get("value")).keys(); keyIterator.hasNext(); ) keys.add(keyIterator.next());
      }
      // Descend into nested objects only when every present version is an object
      if (allObjects && !keys.isEmpty() && (presentEverywhere || (!sparse.getJSONObject("base").getBoolean("present") && presentExceptBase))) {
        // Example: base lacks "A" while local has {"x":1} and r0 has {"x":2}; base gets an empty
        // object here, and the child row "/A/x" shows base as absent.
        JSONObject nextSlots = new JSONObject();
        for (Iterator<String> slotNames = sparse.keys(); slotNames.hasNext(); ) {
          String key = slotNames.next(); JSONObject s = sparse.getJSONObject(key);
          nextSlots.put(key, s.optJSONObject("value") == null ? new JSONObject() : s.getJSONObject("value"));
        }
        // Deeper levels skip nothing, so a nested key named "Id" still gets its own row.
        walk(child, nextSlots, rows, reviewed, Collections.emptySet(), depth + 1);
      } else {
        // A change to Deleted on any remote side is passed to row as a type conflict, which
        // prevents an automatic default.
        if (child.equals("/Deleted")) {
          for (Iterator<String> slotNames = sparse.keys(); slotNames.hasNext(); ) {
            String key = slotNames.next();
            if (key.startsWith("r") && !same(sparse.get(key), sparse.get("base"))) changedType = true;
          }
        }
        // The label is the path without its leading slash, still in escaped form.
        row(child, child.substring(1), sparse, rows, reviewed, changedType, false);
      }
    }
  }

  /**
   * Emits a row only when some slot differs from base, and decides its default from the distinct
   * non-base values found in ordered slot order.
   */
  private static void row(String path, String label, JSONObject values, JSONArray rows, boolean reviewed, boolean typeConflict, boolean groupedContent) throws Exception {
    Map<String, String> versions = new LinkedHashMap<>(); boolean changed = false;
    String base = CardVersions.canonical(values.get("base")); boolean basePresent = values.getJSONObject("base").optBoolean("present"); boolean removed = false, shapeConflict = false;
    for (String slot : ordered(values)) {
      JSONObject value = values.getJSONObject(slot); String canonical = CardVersions.canonical(value);
      // Keeps the first slot that holds each distinct value; since local sorts before remotes,
      // local is named when it agrees with a remote.
      if (!canonical.equals(base)) { versions.putIfAbsent(canonical, slot); changed = true; }
      // A slot where base had the key but this slot lacks it marks a removal, which always needs
      // an explicit choice.
      if (!slot.equals("base") && basePresent && !value.optBoolean("present")) removed = true;
      if (!slot.equals("base") && !canonical.equals(base) && basePresent && value.optBoolean("present")) {
        Object left = values.getJSONObject("base").opt("value"), right = value.opt("value");
        // Arrays, or an object on one side against a scalar on the other, cannot be resolved by
        // picking one scalar, so such changes are conflicts.
        if (left instanceof JSONArray || right instanceof JSONArray) shapeConflict = true;
        else if (left instanceof JSONObject && !(right instanceof JSONObject) || right instanceof JSONObject && !(left instanceof JSONObject)) shapeConflict = true;
      }
      // For a group row, a property present in the base bundle but missing from another slot's
      // bundle is a conflict, since choosing that slot would delete it.
      if (groupedContent && values.getJSONObject("base").optJSONObject("value") != null && value.optJSONObject("value") != null)
        for (Iterator<String> keys = values.getJSONObject("base").getJSONObject("value").keys(); keys.hasNext(); )
          if (!value.getJSONObject("value").has(keys.next())) shapeConflict = true;
    }
    if (!changed) return;
    // Checked only for changed rows, so the limit counts real differences.
    if (rows.length() >= 5000) throw new IOException("Слишком много различий для одной сверки; исходники сохранены");
    // Example: base x=1, local x=2, r0 x=1 gives one distinct version owned by local, so the
    // default is "local"; if r0 were x=3 there are two versions and the default stays empty,
    // marking a conflict.
    String defaultChoice = reviewed ? "local" : versions.size() == 1 && !removed && !typeConflict && !shapeConflict ? versions.values().iterator().next() : "";
    rows.put(new JSONObject().put("path", path).put("label", label).put("values", values)
      .put("default", defaultChoice).put("conflict", defaultChoice.isEmpty()).put("group", groupedContent));
  }

  /**
   * Sorts slot names as base, local, then remotes by their numeric suffix, so "r10" follows "r2";
   * any other name fails to parse.
   */
  static List<String> ordered(JSONObject values) {
    ArrayList<String> out = new ArrayList<>();
    for (Iterator<String> it = values.keys(); it.hasNext(); ) out.add(it.next());
    out.sort((a, b) -> {
      int ia = a.equals("base") ? -2 : a.equals("local") ? -1 : Integer.parseInt(a.substring(1));
      int ib = b.equals("base") ? -2 : b.equals("local") ? -1 : Integer.parseInt(b.substring(1));
      return Integer.compare(ia, ib);
    });
    return out;
  }
  /**
   * An explicit selection for the row's path wins over the computed default.
   */
  static String selected(JSONObject row, JSONObject selections) {
    return selections.optString(row.optString("path"), row.optString("default")); }
  /**
   * Counts rows whose effective choice is empty, meaning a conflict left without a selection.
   */
  static int unresolved(JSONObject plan, JSONObject selections) throws Exception {
    JSONArray rows = plan.getJSONArray("rows"); int count = 0;
    for (int i = 0; i < rows.length(); i++) if (selected(rows.getJSONObject(i), selections).isEmpty()) count++;
    return count;
  }
  /**
   * Refuses to run while the plan has blocking reasons or open conflicts, then rebuilds the card
   * from the chosen slots and checks that the Id is kept.
   */
  static JSONObject resolved(JSONObject entry, JSONObject plan, JSONObject selections) throws Exception {
    if (plan.getJSONArray("blocked").length() > 0 || unresolved(plan, selections) > 0)
      throw new IOException("Сначала выберите значения всех конфликтов; заблокированная сверка не применяется");
    // Starting from the proposed card means keys without a row keep their local values.
    JSONObject out = Outbox.copy(entry.getJSONObject("proposed")); JSONArray rows = plan.getJSONArray("rows");
    Set<String> paths = new HashSet<>();
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.getJSONObject(i); String path = row.getString("path"), slot = selected(row, selections);
      paths.add(path);
      if (!row.getJSONObject("values").has(slot)) throw new IOException("Неверный выбор значения");
      JSONObject value = row.getJSONObject("values").getJSONObject(slot);
      if (row.optBoolean("group")) {
        String[] group = path.equals("g:content") ? CONTENT : TAGS;
        JSONObject bundle = value.getJSONObject("value");
        // Every property of the group is rewritten, and properties missing from the chosen bundle
        // are removed, so the group ends up exactly as in that slot.
        for (String property : group) if (bundle.has(property)) out.put(property, bundle.get(property)); else out.remove(property);
      } else set(out, path, value);
    }
    // A selection whose path no longer appears among the rows means the plan was rebuilt after the
    // choice was made, so it is rejected.
    for (Iterator<String> stored = selections.keys(); stored.hasNext(); )
      if (!paths.contains(stored.next())) throw new IOException("Выбор относится к прежнему набору полей");
    if (!out.getString("Id").equals(entry.getJSONObject("original").getString("Id"))) throw new IOException("ID решения изменился");
    SyncIntegrity.validateCard(out); return out;
  }
  /**
   * Follows a row path from the card root, creating intermediate objects where missing, then
   * writes or removes the last key according to the slot's presence flag.
   */
  private static void set(JSONObject out, String path, JSONObject value) throws Exception {
    // The limit of -1 keeps empty segments, and "~1" is decoded before "~0" so "~01" becomes "~1"
    // rather than "/", reversing escape.
    String[] raw = path.substring(1).split("/", -1); for (int i = 0; i < raw.length; i++) raw[i] = raw[i].replace("~1", "/").replace("~0", "~");
    // A non-object intermediate value is replaced by a new empty object.
    JSONObject cursor = out; for (int i = 0; i < raw.length - 1; i++) { JSONObject next = cursor.optJSONObject(raw[i]); if (next == null) { next = new JSONObject(); cursor.put(raw[i], next); } cursor = next; }
    if (value.getBoolean("present")) cursor.put(raw[raw.length - 1], value.get("value")); else cursor.remove(raw[raw.length - 1]);
  }
  /**
   * Shows at most the first 160 characters, followed by an ellipsis when longer.
   */
  static String preview(JSONObject value, boolean secret) {
    if (!value.optBoolean("present")) return "Поле отсутствует";
    if (secret) return "Значение скрыто";
    String text = value.opt("value") == JSONObject.NULL ? "null" : String.valueOf(value.opt("value"));
    return text.length() > 160 ? text.substring(0, 160) + "…" : text;
  }
}
