package unnamed;

/**
 * Chooses records while MessageStore.load reads them: bit 1 of a result skips the record, bit 2
 * stops the load after adding it.
 */
interface RecordFilter {
   int checkFlags(int status);

   int checkRecord(Record item);
}
