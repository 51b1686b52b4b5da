/*
 * Enumerates the two answers YES and NO.
 */
package ZenleDor;

enum YesNo
{
    YES,
    NO;
}
