/*
 * Lists six kinds of call, from operations and table data to connect and disconnect.
 */
package ZenleDor;

enum CallType
{
    CALL_OPERATION,
    CALL_TABLE_META,
    CALL_TABLE_DATA,
    CALL_DISCONNECT,
    CALL_CONNECT,
    CALL_INFO
}
