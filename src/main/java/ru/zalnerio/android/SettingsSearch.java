/*
 * Filters and marks settings screens by text. normalize lowercases and folds ё into е without
 * changing the string's length, words splits a query into terms, and matches requires every term
 * to appear. text flattens a view tree's labels, content descriptions and spinner entries into one
 * haystack for matches, and highlight walks the same tree and marks each term's occurrences.
 */
package ru.zalnerio.android;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

final class SettingsSearch {
  /**
   * Each character maps to exactly one character, which lets highlight use positions found in the
   * folded text on the original.
   */
  static String normalize(String value) {
    StringBuilder out = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = Character.toLowerCase(value.charAt(i));
      out.append(c == 'ё' ? 'е' : c);
    }
    return out.toString();
  }

  static String[] words(String query) {
    String value = normalize(query).trim();
    // An empty or blank query yields no words, so matches returns true for any text.
    return value.isEmpty() ? new String[0] : value.split("\\s+");
  }

  static boolean matches(String haystack, String query) {
    String folded = normalize(haystack);
    for (String word : words(query)) if (!folded.contains(word)) return false;
    return true;
  }

  static String text(View view) {
    StringBuilder out = new StringBuilder();
    collect(view, out);
    return out.toString();
  }

  private static void collect(View view, StringBuilder out) {
    // Each piece is preceded by a space so words from neighbouring views cannot join into one
    // false match.
    if (view instanceof TextView) out.append(' ').append(((TextView) view).getText());
    if (view.getContentDescription() != null) out.append(' ').append(view.getContentDescription());
    if (view instanceof Spinner && ((Spinner) view).getAdapter() != null) {
      Spinner spinner = (Spinner) view;
      for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
        out.append(' ').append(spinner.getAdapter().getItem(i));
      }
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
    }
  }

  static void highlight(View view, String query) {
    // Edit fields are skipped so their content is never replaced with spanned text.
    if (view instanceof TextView && !(view instanceof EditText)) {
      TextView text = (TextView) view;
      String original = text.getText().toString();
      String folded = normalize(original);
      SpannableString value = new SpannableString(original);
      for (String word : words(query)) {
        int start = 0;
        // Continues after the end of each hit, so overlapping occurrences of one term are not all
        // marked.
        while ((start = folded.indexOf(word, start)) >= 0) {
          value.setSpan(
              new BackgroundColorSpan(0x66FFB52E),
              start,
              start + word.length(),
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          start += word.length();
        }
      }
      // The text is rebuilt from the plain string, so calling again with another query drops spans
      // from the previous one.
      text.setText(value);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) highlight(group.getChildAt(i), query);
    }
  }
}
