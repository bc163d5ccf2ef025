// Stand-in for Aspose.Words' MailMergeSettings: the mail-merge settings a Document hands out and takes
// back. The callers only pass it back unchanged; the .docx settings part itself is kept as read.
package com.aspose.words;

public class MailMergeSettings {
}
