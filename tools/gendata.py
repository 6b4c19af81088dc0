#!/usr/bin/env python3
"""Writes every generated file under src/main/resources: python3 tools/gendata.py"""
import os, sys

here = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, here)
res = os.path.join(here, '..', 'src', 'main', 'resources')

import anim
anim.write(res)
if os.path.exists(os.path.join(here, 'mapdata.py')):
    import mapdata
    mapdata.write(res)
