/*
 * Kinds of document page; QUIZ makes Document.isQuiz true.
 */
package m3;

public enum PageType
{
	PLAIN,
	PICTURE_STORY,
	QUIZ
}
