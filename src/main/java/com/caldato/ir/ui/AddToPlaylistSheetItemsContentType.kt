package com.caldato.ir.ui
