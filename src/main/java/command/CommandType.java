/*
 * Declares eighteen command kinds as bare enum constants, with no fields or methods.
 */
package command;

public enum CommandType {
  Htro,
  Aile,
  Rudd,
  Leve,
  tmHtro,
  tmAile,
  tmRudd,
  tmLeve,
  Take,
  Land,
  Stop,
  Roll,
  Head,
  Back,
  Speed,
  Lamp,
  Gchk,
  Cchk,
}
