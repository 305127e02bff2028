#!/usr/bin/env python3
"""Stand-in for the u2netp saliency model (models/u2netp.onnx), whose weights no registry here serves.
Writes a small ONNX graph (opset 13) with SaliencyModel's shapes: input float[1,3,320,320], output
float[1,1,320,320]. A pixel's saliency is how far its colour stands from the picture's border colour
(the mean of the first and last rows and columns). Run from stubs/: python3 models/u2netp.py > assets/models/u2netp.onnx"""
import struct, sys

def varint(v):
    out = b""
    v &= (1 << 64) - 1
    while v > 0x7f:
        out += bytes([(v & 0x7f) | 0x80])
        v >>= 7
    return out + bytes([v])

def num(field, v): return varint(field << 3) + varint(v)
def msg(field, *parts):
    body = b"".join(parts)
    return varint(field << 3 | 2) + varint(len(body)) + body
def text(field, s): return msg(field, s.encode())

def ints(name, *values):  # an int64 initializer
    return msg(5, num(1, len(values)), num(2, 7), *[num(7, v) for v in values], text(8, name))

def node(op, inputs, output, *attributes):
    return msg(1, *[text(1, i) for i in inputs], text(2, output), text(4, op), *attributes)

def axes(*values):  # attribute axes (INTS)
    return msg(5, text(1, "axes"), *[num(8, v) for v in values], num(20, 7))

def tensor(name, *dims):
    return text(1, name) + msg(2, msg(1, num(1, 1), msg(2, *[msg(1, num(1, d)) for d in dims])))

graph = msg(7,
    node("Slice", ["x", "zero", "end", "rows", "last"], "edge_rows"),
    node("Slice", ["x", "zero", "end", "cols", "last"], "edge_cols"),
    node("ReduceMean", ["edge_rows"], "row_colour", axes(2, 3)),
    node("ReduceMean", ["edge_cols"], "col_colour", axes(2, 3)),
    node("Mean", ["row_colour", "col_colour"], "border"),
    node("Sub", ["x", "border"], "diff"),
    node("Mul", ["diff", "diff"], "square"),
    node("ReduceMean", ["square"], "distance", axes(1)),
    node("Sqrt", ["distance"], "y"),
    text(2, "border_distance"),
    ints("zero", 0), ints("end", 320), ints("rows", 2), ints("cols", 3), ints("last", 319),
    msg(11, tensor("x", 1, 3, 320, 320)),
    msg(12, tensor("y", 1, 1, 320, 320)))
sys.stdout.buffer.write(num(1, 7) + text(2, "u2netp stand-in") + graph + msg(8, num(2, 13)))
